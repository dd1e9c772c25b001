/*
 * Adapts the discrete table distributions of a network one evidence case at a time, driven by each
 * node's experience table and an optional fading table. The constructor builds an inference engine
 * and registers a NetworkChangeMonitor. Whenever the network changes, the monitor's callbacks
 * discard the tracked list and clear the engine's query distributions, and prepareTracking
 * rebuilds both lazily. adapt loads the evidence, rebuilds tracking if needed and runs one query
 * that fills a head table per tracked distribution, then calls updateDistribution for each entry.
 * updateDistribution fits a mixture of Dirichlets per parent configuration, moment-matches it, and
 * writes back new probabilities and experience counts.
 */
package com.selreto.learning.parameters;

import com.selreto.CollectionAction;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.CovarianceWriter;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.NetworkMonitor;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.NodeDistributionKind;
import com.selreto.NoisyOrder;
import com.selreto.NoisyType;
import com.selreto.State;
import com.selreto.Table;
import com.selreto.TableIterator;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableValueType;
import com.selreto.inference.Evidence;
import com.selreto.inference.InconsistentEvidenceException;
import com.selreto.inference.Inference;
import com.selreto.inference.InferenceFactory;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.QueryOutput;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class OnlineLearning {

	/**
	 * The engine must exist before the monitor is registered and before prepareTracking runs,
	 * because both the monitor callbacks and tracking work on the engine's query distributions.
	 */
	public OnlineLearning(Network network, InferenceFactory inferenceFactory) {
		
		if(network == null) {
			throw new NullPointerException("network");
		}
		if(inferenceFactory == null) {
			throw new NullPointerException("factory");
		}    	
	    	
		this.network = network;		
		this.inference = inferenceFactory.createInferenceEngine(network);				
		this.queryOptions = inferenceFactory.createQueryOptions();
        this.queryOutput = inferenceFactory.createQueryOutput();
		
        // The monitor attaches itself to the network inside its own constructor.
        this.networkMonitor = new NetworkChangeMonitor(network, this);
       
        this.prepareTracking();
    	
	}
	
	private Network network;
	/** Held here, as the network holds its monitors only weakly. */
	private NetworkChangeMonitor networkMonitor;
	private Inference inference;
    private QueryOptions queryOptions;
    private QueryOutput queryOutput;
	
	public final Evidence getEvidence() {
		return this.inference.getEvidence();
	}
	
	/**
	 * Every callback does the same two steps, which invalidate tracking so the next adapt call
	 * rebuilds it. The steps must stay paired: prepareTracking throws if query distributions
	 * remain while tracking is null.
	 */
	static final class NetworkChangeMonitor implements NetworkMonitor {
		
	    public NetworkChangeMonitor(Network network, OnlineLearning learning) {
            if(network == null) {
                throw new NullPointerException("network");
            }
            network.addMonitor(this);
            this.learning = learning;
        }
	    
	    private OnlineLearning learning;
		
		@Override
		public final void distributionChanged(Node node,
				NodeDistributionKey key, NodeDistributionKind kind,
				Distribution newDistribution, Distribution oldDistribution) {
			
			this.learning.trackedDistributions = null;
			this.learning.inference.getQueryDistributions().clear();
		}

		@Override
		public final void linkCollectionChange(int index, Link add,
				Link remove, CollectionAction action, boolean complete) {
	
			this.learning.trackedDistributions = null;
			this.learning.inference.getQueryDistributions().clear();
		}
		
		@Override
		public final void nodeCollectionChange(int index, Node add,
				Node remove, CollectionAction action, boolean complete) {
	
			this.learning.trackedDistributions = null;
			this.learning.inference.getQueryDistributions().clear();
		}
		
		@Override
		public final void noisyNodeTypeChanged(Node node,
				NoisyType newNoisyType, NoisyType oldNoisyType) {
			
			this.learning.trackedDistributions = null;
			this.learning.inference.getQueryDistributions().clear();
			
		}
		
		@Override
		public final void noisyOrderChanged(Link link,
				NoisyOrder newNoisyOrder, NoisyOrder oldNoisyOrder) {
			
			this.learning.trackedDistributions = null;
			this.learning.inference.getQueryDistributions().clear();
		}
		
		@Override
		public final void statesCollectionChange(Variable variable,
				int index, State add, State remove, CollectionAction action,
				boolean complete) {
			
			this.learning.trackedDistributions = null;
			this.learning.inference.getQueryDistributions().clear();
		}
		
		@Override
		public final void variableCollectionChange(int index,
				Variable add, Variable remove, CollectionAction action,
				boolean complete) {
			
			this.learning.trackedDistributions = null;
			this.learning.inference.getQueryDistributions().clear();
		}
		
	}
	

	final static class TrackedDistributions
	{
	    public TrackedDistributions()
	    {
	        this.entries = new ArrayList<TrackedDistribution>();
	    }
	    
	    public List<TrackedDistribution> entries;
	}
	
	/**
	 * Links one node distribution key that has an experience table to the head table the engine
	 * fills with that key's posterior on every query.
	 */
	final static class TrackedDistribution
	{
	    public Node node;
	    
	    public NodeDistributionKey key;
	    
	    public Distribution distribution;
	}
	
	/**
	 * Null means tracking must be rebuilt. It is set by prepareTracking and reset to null by every
	 * monitor callback, and by prepareTracking itself when it throws.
	 */
	private TrackedDistributions trackedDistributions;
	
	/**
	 * Returns at once while tracking is current. Only keys with an experience distribution are
	 * tracked, and a node carrying one must be contemporal with all variables discrete, otherwise
	 * this throws. Any node with zero variables throws even if it is not tracked.
	 */
	private void prepareTracking() {
    	
		if (this.trackedDistributions != null) {
            return;
        }
		
		this.trackedDistributions = new TrackedDistributions();
		
		if (this.inference.getQueryDistributions().size() != 0) {
            throw new IllegalStateException();
        }
		
		try {
		for(Node node : this.network.getNodes()) {
			
			// make sure we have some variables
			if(node.getVariables().size() == 0) {
                throw new IllegalStateException("A node has zero variables.");
            }
			
			// any experience distributions?
			for(Map.Entry<NodeDistributionKey, Distribution> entry : node.getDistributions().entrySet()) {
		        						
				NodeDistributionKey key = entry.getKey();
				
				Distribution experienceDistribution;
				if((experienceDistribution = node.getDistributions().get(key, NodeDistributionKind.EXPERIENCE)) != null)             	{
					
					if(node.getTemporalType() != TemporalType.CONTEMPORAL) {				
						throw new UnsupportedOperationException("On-line learning not currently supported for temporal nodes");
					}
					
					for(Variable variable : node.getVariables()) {
						if(variable.getValueType() != VariableValueType.DISCRETE) {
                            throw new UnsupportedOperationException("On-line learning not currently supported for continuous variables");
                        }
					}
					
					TrackedDistribution td = new TrackedDistribution();
					td.node = node;
					td.key = key;
					this.trackedDistributions.entries.add(td);
					
					// add to query
					Table distribution = new Table(node.getDistributions().get(key).getSortedVariables(), HeadTail.HEAD);
					td.distribution = distribution;
					this.inference.getQueryDistributions().add(distribution);
									
				}							
				
			}
			
		}
		
		
		} catch (RuntimeException ex) {
			this.trackedDistributions = null;
			this.inference.getQueryDistributions().clear();
			throw ex;
		}
	}
	
    /**
     * Checks run in order: null evidence throws, empty evidence returns before options is checked,
     * and any weight other than exactly 1.0 throws. Throws after the loop if no tracked entry
     * still had an experience table.
     */
    public final void adapt(Evidence evidence , OnlineLearningOptions options) throws InconsistentEvidenceException {
		
    	if(evidence == null) {
			throw new NullPointerException("evidence");
		}
    	
    	// nothing to adapt to so return
    	if(evidence.size() == 0) {
    		return;
    	}
    	
    	if(evidence.getWeight() != 1.0) {
    		throw new UnsupportedOperationException("On-line learning does not yet support custom weights");
    	}
    	
    	if(options == null) {
			throw new NullPointerException("options");
		}
    	
    	int numberUpdated = 0;
    	
    	// Evidence is copied into the engine's own evidence object only when it differs, so
    	// passing the result of getEvidence() skips the copy.
    	if(this.inference.getEvidence() == null ? evidence != null : !this.inference.getEvidence().equals(evidence)) {
			this.inference.getEvidence().copy(evidence);
		}
	
    	// check tracking distributions are up to date
    	this.prepareTracking();
    			
    	this.queryOptions.setDecisionAlgorithm(options.getDecisionAlgorithm());
    	
        this.inference.query(this.queryOptions, this.queryOutput);
        
        for (TrackedDistribution entry : this.trackedDistributions.entries) {
            Distribution experienceDistribution;
            // Experience is looked up again because it may have been removed since tracking was
            // built; such entries are skipped and not counted.
            if ((experienceDistribution = entry.node.getDistributions().get(entry.key, NodeDistributionKind.EXPERIENCE)) != null) {
                Distribution posteriorDistribution = entry.distribution;
                Distribution fadingDistribution = entry.node.getDistributions().get(entry.key, NodeDistributionKind.FADING);
                updateDistribution(entry.node, entry.key, posteriorDistribution.getTable(), experienceDistribution.getTable(), fadingDistribution);
                ++numberUpdated;
            }
        }
    	
    	if(numberUpdated == 0) {
			throw new IllegalStateException("Zero distributions were updated.  Ensure node distributions that you want to adapt have associated experience tables assigned and optionally fading tables.");
		}
    	           
    }
        
    /**
     * The query result supplies per-state values used as rates. The current node distribution
     * multiplied by the (possibly faded) experience supplies per-state event counts. Cells are
     * walked one parent configuration at a time, and the updated distribution and experience are
     * assigned to the node only at the end.
     */
    private static void updateDistribution(Node node, NodeDistributionKey distributionKey, Distribution posteriorDistribution, Distribution experienceDistribution, Distribution fadingDistribution) {
        	
    	if (!(posteriorDistribution instanceof Table)) {
            // currently we only support table nodes for on-line learning		
            throw new UnsupportedOperationException("Only currently supported for Table distributions");
        }
    	
    	Distribution fadingExperienceDistribution;
    	if(fadingDistribution != null) {
    		// With a fading table, experience is multiplied by it before it weights the current
    		// distribution; without one the raw experience is used.
    		fadingExperienceDistribution = experienceDistribution.multiply(fadingDistribution).getTable();
    	} else {
    		fadingExperienceDistribution = experienceDistribution;
    	}
    	
    	Table newPosteriorDistribution = node.getDistributions().get(distributionKey).multiply(fadingExperienceDistribution).getTable();
    	
    	
    	// Ends as the product of the state counts of the node's own variables, i.e. cells per
    	// parent configuration; a 3-state node gives 3.
    	int residualWidth = 1;
		
		Distribution distribution = node.getDistributions().get(distributionKey).copy();
		Distribution newExperienceDistribution = experienceDistribution.copy();
				
		List<Variable> posteriorVariables = new ArrayList<Variable>();
		List<Variable> experienceVariables = new ArrayList<Variable>();
		
		// build variables with order same as distribution
		for(VariableContext vc : posteriorDistribution.getSortedVariables()) {
			posteriorVariables.add(vc.getVariable());
			experienceVariables.add(vc.getVariable());
		}
		
		// Removing the node's variables leaves only parents in experienceVariables, so the
		// experience iterator moves one cell per parent configuration.
		for(Variable nodeVariable : node.getVariables()) {
			posteriorVariables.remove(nodeVariable);
			experienceVariables.remove(nodeVariable);
			residualWidth *= nodeVariable.getStates().size();
		}
		
		// rebuild so node variables are at end
		for(Variable nodeVariable : node.getVariables()) {			
			posteriorVariables.add(nodeVariable);
		}
					
		TableIterator tci_posterior = new TableIterator(posteriorDistribution.getTable(), posteriorVariables, null);
		TableIterator    tci_event_posterior = new TableIterator(newPosteriorDistribution, posteriorVariables, null);					
		
		TableIterator    tci_experience = new TableIterator(newExperienceDistribution.getTable(), experienceVariables, null);
		TableIterator    tci_distribution = new TableIterator(distribution.getTable(), posteriorVariables, null);
		
		int numRows =  posteriorDistribution.getTable().size() / residualWidth;
		
		boolean skipRow;
		double[] rates = new double[residualWidth];
		double[] event_counts = new double[residualWidth];
			
		for (int r = 0; r < numRows; ++r) {
			skipRow = false;
			double totalRates = 0;
			double totalCounts = 0;
			
			for (int i = 0; i < residualWidth; ++i) {
				
				double eventCount = tci_event_posterior.getValue();
				event_counts[i] = eventCount;
				totalCounts += eventCount;
														
				double rateCount = tci_posterior.getValue();
				rates[i] = rateCount;
				totalRates += rateCount;
				
				tci_posterior.increment();
				tci_event_posterior.increment();
			}
			
			
			// A zero total on either side leaves no usable mixture for this parent configuration.
			if (totalRates == 0 || totalCounts == 0) {
                skipRow = true;
            }
	    
			if (skipRow) {
				// rate or event total is zero so leave distribution and experience as they are
				for (int i = 0; i < residualWidth; ++i) {
					tci_distribution.increment();
				}
				tci_experience.increment();
				continue;
			}
	    
			
			// the posterior weighs the components; the counts are their Dirichlet rates
			Mixture mixture = buildMixture(residualWidth, rates, event_counts, totalRates);
	  
			double[] means = computeMean(residualWidth, mixture);
			double[] variances = computeVariance(residualWidth, means, mixture);
			
	  
			// update distribution
			for (int i = 0; i < residualWidth; ++i) {
				tci_distribution.setValue(means[i]);
				tci_distribution.increment();
			}
	  
			// A zero variance with one certain state would make the sample-size formula divide by
			// zero, so the experience count simply grows by one.
			boolean useSimpleSampleSize =  allNonPositive(variances) && (isUnitVector(means));
	  
	  
			double e = tci_experience.getValue();
	  
			if (useSimpleSampleSize) {
				e += 1;
			} else {
				// Otherwise experience is replaced, not added to, by the moment-matched total.
				e = computeSampleSize(means, variances);
		    
			}
			  
			tci_experience.setValue(e);
			tci_experience.increment();
		}
		
				
		// Each iterator must have consumed its whole table; a mismatch means rows and tables were
		// misaligned.
		if(tci_posterior.getRow() != posteriorDistribution.getTable().size()) {
            throw new IllegalStateException();
        }
		
		if(tci_event_posterior.getRow() != newPosteriorDistribution.size()) {
            throw new IllegalStateException();
        }

		if(tci_experience.getRow() != newExperienceDistribution.getTable().size()) {
            throw new IllegalStateException();
        }

		if(tci_distribution.getRow() != distribution.getTable().size()) {
            throw new IllegalStateException();
        }
									    					
		
	    // For the parent tables of noisy nodes, the row of the parent's off state is set back to
	    // the node's first state before the table is assigned (the leak table has no such row).
	    if (node.getDistributionOptions().getNoisyType() != NoisyType.NONE && distributionKey.getRelatedNode() != node) {
	    	CovarianceWriter.setNoisyDefaults(distribution.getTable(), node, distribution.getTable().getSortedVariables());
	    }
	    
	    // The distribution is assigned before its experience table.
	    node.getDistributions().set(distributionKey, distribution);
    	node.getDistributions().set(distributionKey, NodeDistributionKind.EXPERIENCE, newExperienceDistribution);
    	
    }
        
    // A utility method to determine whether all values passed are non positive
    
    private static boolean allNonPositive(double[] values) {
    	for (double value : values) {
    		if (value > 0) {
                return false;
            }
    	}
    	return true;
	}	
    
	/**
	 * Comparisons are exact, so 0.999 or 1e-12 counts as neither one nor zero and gives false.
	 * [0,1,0] gives true; [1,1] and [] give false.
	 */
	private static boolean isUnitVector(double[] vector) {
		
	    // returns true if exactly one value is 1 and all others are 0
		
		int countOnes = 0;
		
		for (double x : vector) {
			if (x == 1) {
				countOnes++;
			} 
			else if(x != 0){
				return false;				
			}
		}
	    
		if (countOnes == 1) {
            return true;
        }
	    
		return false;
	}
	
	/**
	 * Pairs a mixture weight with the Dirichlet parameters it scales; neither can be changed after
	 * construction.
	 */
	final static class WeightedComponent
	{
	    public WeightedComponent(double weight, ParameterXml statistics)
	    {
	        this.weight = weight;
	        this.statistics = statistics;
	    }
	    
	    private double weight;
	   
	    public final ParameterXml getStatistics()
	    {
	        return this.statistics;
	    }
	    
	    private ParameterXml statistics;
	    	    	    
	    public final double getWeight()
	    {
	        return this.weight;
	    }	    
	}
	
	// federated mixture
	final static class Mixture {
	    // list of components
	    public List<WeightedComponent> components;
	    // baseline
	    public WeightedComponent baseline;	    
	}
	
	/**
	 * Example: rates (counts) [2,8] and predictions (posterior) [0.1,0.4], totalRates 0.5, give
	 * components with alpha [3,8] and [2,9], weighted 0.1 and 0.4, and a baseline with alpha [2,8]
	 * and weight 0.5. If totalRates is 1 or more, the baseline weight is zero or negative and the
	 * mean and variance steps ignore it.
	 */
	private static Mixture buildMixture(int residualWidth, double[] prediction_, double[] rates_, double totalRates) {
	  
	    //  Builds a federated mixture of Dirichlets. There is one component per state, whose
	    //  parameters are the rates with one added for that state, weighted by the prediction
	    //  for that state, followed by a baseline component.
	  
		Mixture mixture = new Mixture();		
		
		mixture.components = new ArrayList<WeightedComponent>();
		
	    for (int i = 0; i < residualWidth; ++i) {
	    	
	      double[] alpha = new double[residualWidth];
	    
	      for(int j = 0;j < residualWidth; j++) {
	    	  alpha[j] = rates_[j];
	    	  if(j == i) {
	    		  alpha[j] += 1;
	    	  }
	      }
	      
		  WeightedComponent weighted = new WeightedComponent(prediction_[i], new ParameterXml(alpha));
	      mixture.components.add(weighted);
	    }
	    // the final component is the baseline component, weighted by the remaining probability
	  
	    double otherWeight = 1 - totalRates;
	    double[] baselineAlpha =  new double[residualWidth];
	    for(int j = 0;j < residualWidth; j++) {
	    	baselineAlpha[j] = rates_[j];
	    }
		mixture.baseline = new WeightedComponent(otherWeight, new ParameterXml(baselineAlpha));
		return mixture;
	}
	
	/**
	 * Applies the law of total variance. Each component with positive weight adds weight times the
	 * sum of its variance(i) and the squared gap between its probability(i) and the mixture mean.
	 * Non-positive weights are skipped exactly as in computeMean.
	 */
	private static double[] computeVariance(int residualWidth, double[] means, Mixture mixture) {
		
		// computes the variance of a federated mixture
	  
	    // Args:
	    //   residual_width: The number of components to the distribution we are looking to obtain
	    //   means: The mean (probability) parameters
	    //   mixture: the federated mixture of dirichlets
	  
		double[] variances = new double[residualWidth];
				
	    for (int i = 0; i < residualWidth; i++) {   	
	      double accumSum = 0;
	      double mean = means[i];
	      
	      for (int j=0;j < residualWidth;j++) {
	    	  
	    	  WeightedComponent component = mixture.components.get(j);
	    	  
	    	  double weight;
	    	  if((weight = component.getWeight()) > 0) {
	    		  ParameterXml parameterXml = component.getStatistics();
		    	  double val = parameterXml.probability(i);
		    	  accumSum += weight * (parameterXml.variance(i) + Math.pow((val - mean ),2) );
		      
	    	  }
	      }
	  
		  double weight;
	      if((weight = mixture.baseline.getWeight()) > 0) {
	  		  ParameterXml parameterXml = mixture.baseline.getStatistics();
	  		  double  val = parameterXml.probability(i);
	  		  accumSum += weight * (parameterXml.variance(i) + Math.pow((val - mean), 2) );
	  	  }

	      variances[i] = accumSum;
	    }
	    return variances;
	}

	/**
	 * Each mean is a weighted sum of probability(i) over the components and baseline that have
	 * positive weight. Weights are used as given, without renormalising.
	 */
	private static double[] computeMean(int residualWidth, Mixture mixture) {
		
		// computes the mean of a federated mixture
		
	    // Args:
	    //    mixture: a federated mixture of dirichlets a list of components and the baseline
		
		if(mixture.components.size() != residualWidth) {
            // Requires exactly one component per state.
            throw new IllegalStateException();
        }
		
		double[] means = new double[residualWidth];
		
	    for (int i = 0; i < residualWidth; i++)
	    {
	      double accumSum = 0;
	      
	      for (int j = 0; j < residualWidth; j++) {
	    	  
	    	  WeightedComponent component = mixture.components.get(j);
	    	  
	    	  double weight;
	    	  if((weight = component.getWeight()) > 0) {
	    		  ParameterXml parameterXml = component.getStatistics();
	    		  accumSum += weight * parameterXml.probability(i);
	    	  }
	    	  
	      }
	  
	      ParameterXml parameterXml = mixture.baseline.getStatistics();		    
	      double weight;
	      if((weight = mixture.baseline.getWeight()) > 0) {
	    	  accumSum += weight * parameterXml.probability(i);
	      }
	      
	      means[i] = accumSum;
	    }
		    
	    return means;
	}
	
    // Computes the sample size given means and variance parameters
	private static double computeSampleSize(double[] means, double[] variances) {
		
		  // means: The mean (probability) parameters
	      // variances: The variance parameters corresponding to the mean parameters

	      double accumMeans = 0;
	      double accumVar = 0;

	      for(int i = 0; i < means.length; ++i)
	      {
	        double mean = means[i];
	        // The sum of m(1−m) over the summed variance, minus one, inverts the Dirichlet
	        // variance m(1−m)/(α0+1) to recover the total α0. Example: means [0.5,0.5] with
	        // variances [0.05,0.05] give 0.5/0.1 − 1 = 4.
	        accumMeans += (mean * (1 - mean));
	        accumVar += variances[i];
	      }

	      // Negative totals down to −0.001 are tolerated as rounding. They and zero return the sum
	      // of the means instead of dividing.
	      if (accumVar <= 0) {
	        // the total variance is zero (or slightly negative)

	        if (accumVar < -0.001) {
	          throw new IllegalStateException("Negative variance");
	        }

	        // use the sum of the means
	        double sum = 0;
	        for(int i = 0; i < means.length; ++i)
	        {
	          sum += means[i];
	        }
	        return sum;
	      }

	      return ((accumMeans / accumVar) - 1);
		
	}
	}
