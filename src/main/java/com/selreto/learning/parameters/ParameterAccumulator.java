/*
 * Turns weighted evidence into sufficient statistics for learning the parameters of one
 * distribution. For each time slice up to a capped horizon, accumulate records which variables of
 * the distribution's table carry hard, soft or no evidence. It then adds the evidence weight to
 * the matching rows of a count table shaped like that table, spreading it over rows when some
 * variables are hidden. When the distribution is a CLGaussian with no continuous tail,
 * accumulateHead then adds weighted means, variances and pairwise covariances of the continuous
 * head variables. Accumulators for the same distribution are combined with merge, which sums the
 * statistics and ORs the per-variable flags.
 */
package com.selreto.learning.parameters;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.Table;
import com.selreto.TableAccessor;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableContextCollection;
import com.selreto.inference.Evidence;
import com.selreto.inference.EvidenceType;
import com.selreto.inference.EvidenceTypes;
import com.selreto.inference.InterventionType;

import java.util.Arrays;
import java.util.List;

/**
 * One instance serves one distribution; accumulate fills the per-slice buffers states and
 * softEvidence and addCounts reads them, so calls on one instance must not overlap.
 */
final class ParameterAccumulator {

	/**
	 * Expected counts per row, indexed like the distribution's table because both are built from
	 * the same sorted variables.
	 */
	Table counts;
	/**
	 * Total evidence weight added by addCounts or merge, including slices whose weight was spread
	 * uniformly; the continuous head statistics never change it.
	 */
	private double weight; 
	/**
	 * Per-variable flags indexed like the sorted variables; once set they stay set across
	 * accumulate calls and merges, recording whether a variable ever lacked evidence, had hard
	 * evidence or had soft evidence.
	 */
	private boolean[] unobserved;
	private boolean[] hardFlags;
	private boolean[] softFlags;
	private Distribution distribution;
	
	// We can have soft evidence
	double[][] softEvidence;
	
	// hard evidence state per variable, -1 when not observed
	private int[] states;
	
	/**
	 * Per continuous head variable, whether a value was ever missing or ever present; null unless
	 * the distribution is a CLGaussian.
	 */
	private boolean[] missingHead;
	private boolean[] observedHead;

	// these can only be populated if the distribution is CLGaussian
	private VariableContext[] continuousHead;
	/**
	 * Lower-triangular: row i holds i+1 entries, so the pair (i, j) lives at [larger][smaller] and
	 * [i][i] holds the variance of head variable i.
	 */
	private Covariance[][] covariances;
	private MeanAndVariance[] moments;
	TableAccessor tableAccessor;

	public ParameterAccumulator(Distribution distribution) {
		this.distribution = distribution;
		unobserved = new boolean[distribution.getTable().getSortedVariables().size()];
		hardFlags = new boolean[distribution.getTable().getSortedVariables().size()];
		softFlags = new boolean[distribution.getTable().getSortedVariables().size()];
		counts = new Table(distribution.getTable().getSortedVariables());
		tableAccessor = new TableAccessor(this.distribution.getTable(), distribution.getTable().getSortedVariables());

		states = new int[distribution.getTable().getSortedVariables().size()];
		softEvidence = new double[distribution.getTable().getSortedVariables().size()][];
		
		distribution.getTable().getSortedVariables().size();
		CLGaussian c = distribution instanceof CLGaussian ? (CLGaussian)distribution : null;
		
		if(c != null) {

			// we can't use this accumulator for tails
			if(c.getSortedContinuousTail().size()>0) {
				// Covariances are kept only among head variables, so a continuous tail cannot be
				// represented here and is rejected at construction.
				throw new IllegalArgumentException("distribution cannot contain continuous tail variables");
			}
			
			continuousHead = new VariableContext[c.getSortedContinuousHead().size()];
			missingHead = new boolean[c.getSortedContinuousHead().size()];
			observedHead = new boolean[c.getSortedContinuousHead().size()];

			c.getSortedContinuousHead().toArray(continuousHead);
			covariances = new Covariance[continuousHead.length][];
			moments = new MeanAndVariance[continuousHead.length];
			
			// Example with three head variables: the rows get 1, 2 and 3 Covariance objects, six
			// in all, covering every unordered pair plus the diagonal.
			for(int i=0;i<continuousHead.length;i++) {
				covariances[i] = new Covariance[i+1];
				moments[i] = new MeanAndVariance();
				for(int j=0;j<covariances[i].length;j++) {
					covariances[i][j] = new Covariance();					
				}
			}
		}
	}
	
	public final double getCount(int i) {
		return counts.get(i);
	}
	
	public final double getWeight() {
		return weight;
	}

	public final void setCount(int i,double val) {
		counts.set(i,val);
	}

	public final void setWeight(double val) {
		weight = val;
	}
	
	/**
	 * The head accessors below throw NullPointerException for a non-CLGaussian distribution, whose
	 * head arrays stay null.
	 */
	public final boolean isMissingHead(int i) {
		return missingHead[i];
	}	

	public final void setMissingHead(int i,boolean val) {
		missingHead[i] = val;
	}

	public final boolean isSoft(int i) {
		return softFlags[i];
	}

	public final void setSoft(int i,boolean val) {
		softFlags[i] = val;
	}

	public final boolean isUnobserved(int i) {
		return unobserved[i];
	}

	public final void setUnobserved(int i,boolean val) {
		unobserved[i] = val;
	}

	public final boolean isObservedHead(int i) {
		return observedHead[i];
	}	

	public final void setObservedHead(int i,boolean val) {
		observedHead[i] = val;
	}

	public final boolean isHard(int i) {
		return hardFlags[i];
	}	

	public final void setHard(int i,boolean val) {
		hardFlags[i] = val;
	}

	
	public final Distribution getDistribution() {
		return distribution;
	}

	public final Double getMean(int i) {
		return moments[i].getMean();
	}
	
	public final MeanAndVariance getMoments(int i) {
		return moments[i];
	}
	
	public final Double getVariance(int i) {
		return covariances[i][i].getCovariance();
	}
	
	/**
	 * Argument order does not matter: getCovariance(1, 3) and getCovariance(3, 1) both read
	 * covariances[3][1].
	 */
	public final Double getCovariance(int i,int j) {

		if(j>i) {
			int t = i;
			i = j;
			j = t;
		}
		return covariances[i][j].getCovariance();
	}

	public final Covariance getCovarianceAccumulator(int i,int j) {

		if(j>i) {
			int t = i;
			i = j;
			j = t;
		}
		return covariances[i][j];
	}

	// add the contents of another accumulator to this one
	public final void merge(ParameterAccumulator other) {
		
		// other must come from a distribution with the same variables and head, because its arrays
		// are indexed with this accumulator's lengths and a shorter one throws
		// ArrayIndexOutOfBoundsException.
		if(other == null) {
			throw new NullPointerException();
		}
		
		if(moments != null) {
			for(int i=0;i<moments.length;i++) {
				moments[i].merge(other.moments[i]);
			}
		}
		if(covariances != null) {
			for(int i=0;i<covariances.length;i++) {
				Covariance[] row = covariances[i];
				for(int j=0;j<row.length;j++) {
					row[j].merge(other.covariances[i][j]);
				}
			}
		}
		
		// Counts are summed row by row, so after merging row r holds both accumulators' weight for
		// r.
		for(int i=0;i<counts.size();i++) {
			counts.set(i, counts.get(i) + other.counts.get(i));
		}
		
		weight += other.weight;
		
		// Flags combine by OR: a variable counts as missing, unobserved, soft, observed or hard if
		// either side saw it so.
		if(missingHead != null) {
			for(int i=0;i<missingHead.length;i++) {
				missingHead[i] = missingHead[i] || other.missingHead[i];
			}
		}

		if(unobserved != null) {
			for(int i=0;i<unobserved.length;i++) {
				unobserved[i] = unobserved[i] || other.unobserved[i];
			}
		}
		
		if(softFlags != null) {
			for(int i=0;i<softFlags.length;i++) {
				softFlags[i] = softFlags[i] || other.softFlags[i];
			}
		}
		
		if(observedHead != null) {
			for(int i=0;i<observedHead.length;i++) {
				observedHead[i] = observedHead[i] || other.observedHead[i];
			}
		}
		
		if(hardFlags != null) {
			for(int i=0;i<hardFlags.length;i++) {
				hardFlags[i] = hardFlags[i] || other.hardFlags[i];
			}
		}

	}
	
	/**
	 * learnHorizonLimit caps the slices read: null or 0 reads only slice 0, otherwise slices 0 to
	 * min(latest evidence time, limit). Discrete counts come first, then the continuous head
	 * statistics, which run even when the table has no variables.
	 */
	public final void accumulate(Evidence evidence,Integer learnHorizonLimit) {

		if(distribution.getTable().getSortedVariables().size() != 0) {

			// find the maximum time any variable is observed, capped at the horizon
			int dEvidenceMaxTime = maxEvidenceTime(evidence,distribution.getTable().getSortedVariables(),learnHorizonLimit);

			// if the horizon extends past the evidence, every variable is unobserved somewhere
			if(learnHorizonLimit != null && learnHorizonLimit > dEvidenceMaxTime) {
				
				// Example: limit 5 with evidence only up to time 3 means slices 4 and 5 have no
				// data, so every variable is flagged unobserved.
				for(int iTimeSwitch=0;iTimeSwitch<unobserved.length;iTimeSwitch++)
					unobserved[iTimeSwitch] = true;
			}
					
			// loop through time steps
			for(int dCurrentTimeSlice=0;dCurrentTimeSlice<=dEvidenceMaxTime;dCurrentTimeSlice++) {

				VariableContextCollection dSortedParentsAndChild = distribution.getTable().getSortedVariables();
				int nObserved = 0;
				int nSoft = 0;
				int exclude = 0;
				
				// Cleared on every slice so hard states and soft vectors from the previous slice
				// cannot leak into this slice's counts.
				for(int i=0;i<states.length;i++) {
					states[i] = -1;
					softEvidence[i] = null;
				}

				for(int iVariableContext=0;iVariableContext<dSortedParentsAndChild.size();iVariableContext++) {
					VariableContext dVariableContext = dSortedParentsAndChild.get(iVariableContext);
					Variable dVariable = dVariableContext.getVariable();
			
					// some nodes will be ignored at different time steps
					if(isExcluded(dVariable, dCurrentTimeSlice, dEvidenceMaxTime)) {
						exclude++;
						continue;
					}
			
					Holder<Integer> dNewTime = new Holder<Integer>();
					// The context's own time offset is added to the slice; a negative result, such
					// as offset -1 at slice 0, points before the first time step.
					boolean bOutOfRange = shiftTime(dVariableContext, dCurrentTimeSlice, dNewTime);
			
					if(bOutOfRange) {
						exclude++;
						continue;
					}
			
					EvidenceTypes dEvidenceTypes = evidence.getEvidenceTypes(dVariable,dNewTime.value);
					// Interventions are rejected before any flag for this variable is set.
					if(dEvidenceTypes.getInterventionType() == InterventionType.DO) {
						throw new UnsupportedOperationException("This algorithm does not currently support interventions.");
					}
			
					if(dEvidenceTypes.getEvidenceType() == EvidenceType.NONE) {
						unobserved[iVariableContext] = true;
					} else if(dEvidenceTypes.getEvidenceType() == EvidenceType.HARD) {
						// Only HARD evidence fills states, so states[i] >= 0 exactly for the
						// variables hard-observed in this slice.
						int iState = evidence.getState(dVariable,dNewTime.value);
						nObserved++;
						states[iVariableContext] = iState;

						hardFlags[iVariableContext] = true;
					} else if(dEvidenceTypes.getEvidenceType() == EvidenceType.SOFT) {
						nSoft++;
						// The soft vector is sized by the variable's state count and indexed by
						// state in addCounts.
						double[] soft = new double[dVariable.getStates().size()];
						evidence.getStates(dVariable, soft, dNewTime.value);
						softEvidence[iVariableContext] = soft;
						softFlags[iVariableContext] = true;
					} else if(dEvidenceTypes.getEvidenceType() == EvidenceType.TEMPORAL) {
						// this should not have been valid
						throw new IllegalStateException();
					}
				}
			
				// A slice with any excluded or out-of-range variable adds no counts and no weight,
				// though flags set earlier in the slice remain.
				if(exclude != 0) {
					continue;
				}

				// update the counts using state information from all variables
				addCounts(dSortedParentsAndChild, nObserved, nSoft, evidence.getWeight());
			}

		}
		accumulateHead(evidence,learnHorizonLimit);
		
	}
	
	
	/**
	 * Its slice range comes from the continuous head variables' evidence alone, so it can differ
	 * from the discrete pass. Unlike that pass, an excluded or out-of-range variable skips only
	 * itself, not the whole slice.
	 */
	private void accumulateHead(Evidence evidence,Integer learnHorizonLimit) {
	
		if(continuousHead == null) {
			return;
		}
		
		int dEvidenceMaxTime = maxEvidenceTime(evidence,Arrays.asList(continuousHead),learnHorizonLimit);

		if(learnHorizonLimit != null && learnHorizonLimit > dEvidenceMaxTime) {
			
			for(int iTimeSwitch=0;iTimeSwitch<missingHead.length;iTimeSwitch++)
				missingHead[iTimeSwitch] = true;
		}
				
		// loop through time steps
		for(int dCurrentTimeSlice=0;dCurrentTimeSlice<=dEvidenceMaxTime;dCurrentTimeSlice++) {

			for(int iVC = 0;iVC<continuousHead.length;iVC++) {
				
				VariableContext variableContext = continuousHead[iVC];
				Variable variable = variableContext.getVariable();
				
				if(isExcluded(variable, dCurrentTimeSlice, dEvidenceMaxTime)) {
					continue;
				}
			
				Holder<Integer> dNewTime = new Holder<Integer>();
				boolean bOutOfRange = shiftTime(variableContext, dCurrentTimeSlice, dNewTime);
		
				if(bOutOfRange) {
					continue;
				}
				// A null value marks the variable missing, and for this slice it feeds neither its
				// moments nor any pair in which it is the first variable.
				Double evidenceValue = evidence.get(variable, dNewTime.value);
				if(evidenceValue == null) {
					missingHead[iVC] = true;
					continue;
				}
				observedHead[iVC] = true;
					
				// Decides whether this value feeds the mean and variance: CONTEMPORAL and INITIAL
				// values only at slice 0, TERMINAL only at the last slice, TEMPORAL at every
				// slice; any other type throws.
				TemporalType temporalType = variable.getNode().getTemporalType();	
				boolean head=false;
				if(temporalType == TemporalType.CONTEMPORAL || temporalType == TemporalType.INITIAL) {	
					head = dCurrentTimeSlice == 0;
				} else if(temporalType == TemporalType.TERMINAL) {
					head = dCurrentTimeSlice == dEvidenceMaxTime;
				} else if(temporalType == TemporalType.TEMPORAL) {
					head = true;
				} else {
					throw new IllegalStateException();
				}
				
				if(head) {				
					moments[iVC].add(evidenceValue, evidence.getWeight());
				}
				
				// Pairs each head variable with itself and every earlier one, filling the lower
				// triangle; jVC == iVC adds (x, x) to the diagonal.
				for(int jVC = 0;jVC <= iVC;jVC++) {
					
					VariableContext tailVariableContext = continuousHead[jVC];
					Variable tailVariable = tailVariableContext.getVariable();
					
					if(isExcluded(tailVariable, dCurrentTimeSlice, dEvidenceMaxTime)) {
						continue;
					}
						
					Holder<Integer> tailNewTime = new Holder<Integer>();
					bOutOfRange = shiftTime(tailVariableContext, dCurrentTimeSlice, tailNewTime);
			
					if(bOutOfRange) {
						continue;
					}
					
					TemporalType tailTemporalType = tailVariable.getNode().getTemporalType();
	
					// True when either variable is INITIAL away from slice 0 or TERMINAL away from
					// the last slice; the negation below keeps only pairs valid at this slice.
					boolean include = 
						  temporalType == TemporalType.INITIAL && dCurrentTimeSlice != 0 ||
						  tailTemporalType == TemporalType.INITIAL && dCurrentTimeSlice != 0 ||
						  temporalType == TemporalType.TERMINAL && dCurrentTimeSlice != dEvidenceMaxTime ||
						  tailTemporalType == TemporalType.TERMINAL && dCurrentTimeSlice != dEvidenceMaxTime;
	
					include = !include;					
					if(!include) {
						continue;
					}
					
					// Two CONTEMPORAL variables are paired only at slice 0, while a pair with a
					// TEMPORAL side is added at every slice that reaches here.
					if(temporalType == TemporalType.CONTEMPORAL && tailTemporalType == TemporalType.CONTEMPORAL) {
						if(dCurrentTimeSlice != 0) {
							continue;
						}
					}

					Double tailEvidenceValue = evidence.get(tailVariable, tailNewTime.value);
					if(tailEvidenceValue == null) {
						continue;
					}
					// A missing partner value above skips just this pair, not the rest of the row.
					covariances[iVC][jVC].add(evidenceValue, tailEvidenceValue, evidence.getWeight());
						
				}
			}
		}
		
		
	}
	
	
	private static boolean isExcluded(Variable dVariable,int dCurrentTimeSlice,int dEvidenceMaxTime) {

		// first deal with initial time nodes
		if(dVariable.getNode().getTemporalType() == TemporalType.INITIAL && dCurrentTimeSlice != 0)
		{
			return true;
		}
		
		// and terminal time variables
		if(dVariable.getNode().getTemporalType() == TemporalType.TERMINAL && dCurrentTimeSlice != dEvidenceMaxTime) {
			return true;
		}
		return false;
	}

	// returns true if we're out of range, otherwise false
	private static boolean shiftTime(VariableContext variableContext,int dCurrentTimeSlice,Holder<Integer> dNewTime) {

		// A null time means the context has no offset; dNewTime then stays null and is never out
		// of range.
		dNewTime.value = variableContext.getTime();
		if(dNewTime.value != null) {
			dNewTime.value = dNewTime.value + dCurrentTimeSlice;
			if(dNewTime.value < 0) {
				return true;
			}
		}
	    return false;
	}

	/** allow multiple hard and soft evidence **/
	private void addCounts(VariableContextCollection sortedParentsAndChild,int nObserved,int nSoft,double dBonus) {

		// Weight grows by the full evidence weight whichever branch below distributes it.
		weight += dBonus;
		
		// Every variable hard-observed: the whole weight goes to the single row selected by the
		// states.
		if(nObserved == sortedParentsAndChild.size())
		{
			int row = tableAccessor.getRow(states);
			counts.set(row,counts.get(row) + dBonus);
			return;
		}
		else if(nObserved == 0 && nSoft == 0)
	    {
	        // we have no data at all for this family,
	        // so spread the weight uniformly over all entries

	        double dPBonus = (1.0 / counts.size()) * dBonus;
	        // Example: a table of 6 rows with weight 1.5 gives each row 0.25.
	        counts.addAll(dPBonus);
	        return;
	    }

		// The enumerator gets each variable's state count and, for hard-observed variables, the
		// fixed state; the null entries are variables without a hard state.
		int[] dStateCounts = new int[counts.getSortedVariables().size()];
		Integer[] values = new Integer[dStateCounts.length];
		
		for(int i=0;i<dStateCounts.length;i++) {
			dStateCounts[i] = counts.stateCount(i);
			int state = states[i];
			if(state >= 0) {
				values[i] = state;
			}
		}
		
	    ConfigurationEnumerator dEnumerator = new ConfigurationEnumerator(dStateCounts, values);

	    // handle the case where we have size() states but only 
	    // some or none are observed (hidden)
	    // we split the probability equally amongst the hidden states	    
	    double base = 1;
	    // base is the product of 1 / stateCount over variables with neither hard nor soft
	    // evidence. Example: one hidden 3-state variable gives base 1/3, so each yielded row gets
	    // a third of the weight.
	    for(int i=0;i<states.length;i++) {
	    	if(states[i] < 0) {
	    		if(softEvidence[i] != null) {
	    			continue;
	    		}
	    		base/=distribution.getTable().getSortedVariables().get(i).getVariable().getStates().size();
	    	}
	    }
	    final double dBase = base;

	    // With no soft evidence every yielded row gets the same share, base * weight.
	    if(nSoft == 0) {
	    	dEnumerator.enumerate(new ConfigurationCallback() {
	    	  @Override
		      public void accept(Object pParameter,Object configuration) {
		          
		          Integer dRow = (Integer)configuration;
		          counts.set(dRow, counts.get(dRow) + dBase * dBonus);
		      
		      }
	    	}
	    	);
	    } else {
			// Reused buffer that receives the per-variable states of each yielded row.
			final int[] indices = new int[softEvidence.length]; 
		    dEnumerator.enumerate(new ConfigurationCallback() {
			  @Override
		      public void accept(Object pParameter,Object configuration) {
		          
		          Integer dRow = (Integer)configuration;		          
		          tableAccessor.getStates(dRow, indices);
		          
		          double e = 1;
		          
		          // use the soft evidence
		          for(int i=0;i<softEvidence.length;i++) {
		        	  double[] soft = softEvidence[i];
		        	  if(soft == null) {
		        		  continue;
		        	  }
		        	  // Each soft-observed variable multiplies in its value for this row's state.
		        	  // Example: soft vector [0.2, 0.8], one hidden 2-state variable (base 0.5)
		        	  // and weight 1 add 0.1 to rows with state 0 and 0.4 to rows with state 1.
		        	  e *= soft[indices[i]];
		        	  
		          }
		          double val = (dBase * e) * dBonus;
		          counts.set(dRow, counts.get(dRow) + val);		      
		      }
		    }
		    );
	    
	    }

	}

	
	/**
	 * Returns the last slice to read. Example: limit 5 with latest evidence times 3 and 7 gives 5;
	 * with latest time 3 it gives 3.
	 */
	private static int maxEvidenceTime(Evidence evidence,List<VariableContext> variables,Integer learnHorizonLimit) {

		// no horizon given, so use a single time slice
		if(learnHorizonLimit == null) {
			return 0;
		}

		// now if we are learning at step 0 we don't need any steps
		if(learnHorizonLimit.intValue() == 0) {
			return 0;
		}
		
        int dCandidateTime = 0;

        for(int iVariableContext=0;iVariableContext<variables.size();iVariableContext++) {
        	Variable variable = variables.get(iVariableContext).getVariable();
        	Integer lTime = evidence.getMaxTime(variable);
            // Variables with no timed evidence (null) are ignored; if none has any, the result
            // stays 0.
            if(lTime != null && lTime.intValue() > dCandidateTime)
                dCandidateTime = lTime;
        }
  	  	
        return Math.min(dCandidateTime, learnHorizonLimit.intValue());
    }

	
	
}
