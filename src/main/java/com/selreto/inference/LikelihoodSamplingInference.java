/*
 * Estimates query distributions by likelihood-weighted sampling on a directed acyclic network.
 * query first lets the inference cache and then decision inference handle the request. Otherwise
 * it validates the options, prepares each enabled query distribution, draws a seeded run of
 * samples from the network sampler, and feeds each consistent sample into one accumulator per
 * sampled distribution. The summed sample weights give the log-likelihood; then the accumulators
 * are normalized, instantiated copies are written back, functions are evaluated and comparison
 * queries run. markStructureDirty and markSamplerDirty only set flags, and the DAG data and
 * sampler are rebuilt at the next query.
 */
package com.selreto.inference;

import com.selreto.Distribution;
import com.selreto.InvalidNetworkException;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.PropagationMethod;
import com.selreto.TopologicalSortNodeInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class LikelihoodSamplingInference
    implements  Inference {
	
	private Network network;
	/** Held here, as the network holds its monitors only weakly. */
	private SamplingNetworkMonitor networkMonitor;
	private QueryDistributionCollection queryDistributions;
	private QueryFunctionCollection queryFunctions;

	private Evidence evidence;
	private DefaultEvidence sampleEvidence;
	private Evidence baseEvidence;
	
	private DecisionInference decisionInference;
	private ConflictCalculator conflictCalculator;
	
	private ComparisonQueryRunner comparisonRunner;
	
    private Map<Node, TopologicalSortNodeInfo> topologicalInfo;
    private NetworkSampler sampler;
    /**
     * Carries the time limit for each sampling run; its weight is set to 0 in the constructor and
     * its limit is reset on every query.
     */
    private InferenceOptionsHolder sampleTimeTracker = new InferenceOptionsHolder();
    
    private InferenceCache queryDispatcher = new InferenceCache(new LikelihoodSamplingInferenceFactory());
    
    /**
     * Engine on the same network for distributions that need evidence retraction; it is created on
     * first need and then reused, with its own options and output.
     */
    private LikelihoodSamplingInference innerInference;
    private LikelihoodSamplingQueryOptions innerQueryOptions;
    private LikelihoodSamplingQueryOutput innerQueryOutput;
    
    /**
     * Scratch lists cleared at the end of every query, even when it throws; the discrete,
     * continuous and unobserved pools are lent to computeEvidenceSplit.
     */
    private VariableContextList evidencePool =  new VariableContextList(4);

    private VariableContextList discretePool = new VariableContextList(4);
    private VariableContextList continuousPool = new VariableContextList(4);
    private VariableContextList unobservedPool = new VariableContextList(4);
    private VariableList2 variableBuffer;

    /**
     * Set through markStructureDirty; query then reruns initializeDag, which also recreates the
     * sampler and clears the cached topological info.
     */
    private boolean structureDirty;
    
    private boolean samplerDirty;

	/**
	 * The working evidence and the sample evidence both start empty for the network, and
	 * initializeDag throws InvalidNetworkException when the network is not a DAG.
	 */
	public LikelihoodSamplingInference(Network network) {
		if (network == null) {
			throw new NullPointerException("network");
		}
		this.network = network;
		this.evidence = new DefaultEvidence(this.network);
		this.sampleEvidence = new DefaultEvidence(this.network);
        this.networkMonitor = new SamplingNetworkMonitor(this.network, this);
        sampleTimeTracker.setWeight(0.0);
        this.queryDistributions = new DefaultQueryDistributionCollection(network);
        queryFunctions = new DefaultQueryFunctionCollection(this.network);
        this.conflictCalculator = new ConflictCalculator(this.network, new LikelihoodSamplingInferenceFactory());
        this.decisionInference = new DecisionInference(this.network, new LikelihoodSamplingInferenceFactory());
        initializeDag();
        initializeSampler();
	}
	@Override
	public final Network getNetwork() {
		return network;
	}

	@Override
	public final Evidence getEvidence() {
		return evidence;
	}
	@Override
	public final void setEvidence(Evidence value) {
		if (value == null) {
			throw new NullPointerException();
		}
		this.evidence = value;		
	}
	@Override
	public final Evidence getBaseEvidence() {
		return baseEvidence;
	}
	/**
	 * Unlike setEvidence, this accepts null; the base evidence is passed to decision inference and
	 * to the comparison queries.
	 */
	@Override
	public final void setBaseEvidence(Evidence value) {
		this.baseEvidence = value;
	}
	private void initializeDag() {
		if (!this.network.isDag()) {
			throw new InvalidNetworkException("Network is not a directed acyclic graph (DAG).");
		}
		this.sampler = new NetworkSampler(this.network);
        this.variableBuffer = new VariableList2(this.network.getVariables().size());
		// Clearing the cached topological info hands a null value to decision inference and
		// function evaluation through their CharRef, and query stores back whatever value they
		// leave there.
		this.topologicalInfo = null;
		this.structureDirty = false;
	}
	private void initializeSampler() {
		this.sampler = new NetworkSampler(this.network);
		this.samplerDirty = false;
	}
	final void markStructureDirty() {
		this.structureDirty = true;
	}

	final void markSamplerDirty() {
		this.samplerDirty = true;
	}	
	@Override
	public final QueryDistributionCollection getQueryDistributions() {
		return queryDistributions;
	}
	@Override
	public final void setQueryDistributions(QueryDistributionCollection value) {
		if (value == null) {
			throw new NullPointerException();
		}
		this.queryDistributions = value;
	}
	@Override
	public final QueryFunctionCollection getQueryFunctions() {
		return queryFunctions;
	}
	@Override
	public final void setQueryFunctions(QueryFunctionCollection value) {
		if (value == null) {
			throw new NullPointerException();
		}
		this.queryFunctions = value;
	}
	@Override
    public final void query(QueryOptions options, QueryOutput output) throws InconsistentEvidenceException {

        try {

            // When queryWithSplit reports the query as answered, nothing else runs.
            if (this.queryDispatcher.queryWithSplit(this, options, output)) {
                return;
            }

            // The structure is rebuilt before decision inference so that it receives current
            // topological info; the CharRef lets it update the cached copy.
            if (this.structureDirty)
            {
            	initializeDag();
            }
            CharRef<Map<Node, TopologicalSortNodeInfo>> decisionRef = new CharRef<>(this.topologicalInfo);
            boolean decisionHandled = this.decisionInference.query(this, this.evidence, this.getBaseEvidence(), options, output, true, decisionRef);
            this.topologicalInfo = decisionRef.value;

            if (decisionHandled) {
                return;
            }

            Network.validateTrialSession();

            if (options == null)
            {
                throw new NullPointerException("queryOptions");
            }
            if (output == null)
            {
                throw new NullPointerException("queryOutput");
            }

            // Only sum propagation without conflict calculation is supported; other options fail
            // before any sampling.
            if (options.getConflict())
            {
                throw new UnsupportedOperationException("This algorithm does not currently support conflict calculations.");
            }

            if (options.getPropagation() != PropagationMethod.SUM)
            {
                throw new UnsupportedOperationException("This algorithm does not currently support max propagation (Most probable explanation).");
            }

            EvidenceScope.checkCancellation(options);

            if (samplerDirty)
            {
            	initializeSampler();
            }

            if (this.structureDirty)
            {
            	initializeDag();
            }            
            
            output.reset();

            // Evidence variables are copied into the shared buffer and size is set from the
            // evidence, so later helpers read only the first size entries.
            this.evidence.getVariables(this.variableBuffer.items);
            this.variableBuffer.size = this.evidence.size();
            
            Integer maxEvidenceTime = EvidenceScope.maxEvidenceTime(this.evidence, this.variableBuffer.items, this.variableBuffer.size, options.getTerminalTime());

            Integer seed = null;

            LikelihoodSamplingQueryOptions likelihoodSamplingQueryOptions = options instanceof LikelihoodSamplingQueryOptions ? (LikelihoodSamplingQueryOptions)options : null;
            LikelihoodSamplingQueryOutput likelihoodSamplingQueryOutput = output instanceof LikelihoodSamplingQueryOutput ? (LikelihoodSamplingQueryOutput)output : null;
            if (likelihoodSamplingQueryOptions != null)
            {
                seed = likelihoodSamplingQueryOptions.getSeed();
            }

            // Without a seed in the options, a random non-negative seed is drawn and reported in
            // the output, so passing it back as the seed repeats the run.
            if (seed == null)
            {
                seed = new Random().nextInt(Integer.MAX_VALUE);
            }
            if (likelihoodSamplingQueryOutput != null)
            {
                likelihoodSamplingQueryOutput.setSeed(seed);
            }
            Random random = new Random(seed);
            // Defaults to 1000 samples; a zero or negative count is rejected.
            int iterationCount = 1000;
            if (likelihoodSamplingQueryOptions != null && likelihoodSamplingQueryOptions.getSampleCount() != null)
            {
                iterationCount = likelihoodSamplingQueryOptions.getSampleCount();
            }

            if (iterationCount <= 0)
            {
                throw new IllegalArgumentException("Sample count must be positive");
            }
            Integer distributionMaxTime = null;
            
            List<Distribution> sampledDistributions = new ArrayList<>();
            List<EvidenceAccumulator> evidenceAccumulators = new ArrayList<>();
            Map<Distribution, Distribution> instantiatedDistributions = new HashMap<>();
            boolean hasEvidenceRetraction = false;

            int includeLogLikelihoodCount = 0;        

            for (int i = 0; i < this.queryDistributions.size(); i++)
            {
                QueryDistribution queryDistribution = this.queryDistributions.get(i);

                if (!queryDistribution.getIsEnabled())
                    continue;

                // Reset so that any log-likelihood found after this point was set during this
                // query.
                queryDistribution.setLogLikelihood(null);

                EvidenceScope.checkQueryDistribution(queryDistribution.getDistribution(), this.evidence, options, false);

                // Distributions that need retracted evidence are answered by the inner engine and
                // take no part in sampling here.
                if (EvidenceScope.needsEvidenceRetraction(queryDistribution.getDistribution(), options, this.evidence))
                {

                    if (this.innerInference == null)
                    {
                        this.innerInference = new LikelihoodSamplingInference(this.network);
                        innerQueryOptions = new LikelihoodSamplingQueryOptions();
                        this.innerQueryOutput = new LikelihoodSamplingQueryOutput();
                    }


                    BooleanFlag hasEvidenceRetractionRef = new BooleanFlag();
                    hasEvidenceRetractionRef.flag = hasEvidenceRetraction;
                    EvidenceScope.runRetractedQuery(queryDistribution, options, this.innerInference, this.innerQueryOptions, this.innerQueryOutput, this.evidence, this.innerInference.getEvidence(), hasEvidenceRetractionRef);
                    hasEvidenceRetraction = hasEvidenceRetractionRef.flag;
                }
                else
                {
                    if (queryDistribution.getQueryLogLikelihood())
                    {
                        // Used as a flag: 1 means at least one enabled distribution asks for its
                        // log-likelihood.
                        includeLogLikelihoodCount = 1;
                    }

                    // A distribution that is neither constant one nor filled directly from node
                    // evidence is sampled.
                    if (!DistributionHelper.setConstantOne(queryDistribution.getDistribution()) && !DistributionHelper.fillFromNodeEvidence(queryDistribution.getDistribution(), this.evidence, this.network, options.getPropagation()))
                    {
                        Pair<Distribution, Boolean> instantiated = new Pair<Distribution, Boolean>();

                        // computeEvidenceSplit tells whether the distribution involves evidence
                        // variables, and fills instantiated with a distribution to sample and its
                        // isDirac flag.
                        boolean hasEvidenceNodes = DistributionHelper.computeEvidenceSplit(queryDistribution.getDistribution(), this.evidence, this.unobservedPool, this.discretePool, this.continuousPool, instantiated);

                        Distribution distribution = instantiated.first;
                        boolean isDirac = instantiated.second;


                        if (hasEvidenceNodes)
                        {
                            // For a Dirac result, the evidence state is written straight into the
                            // query distribution and no accumulator is made.
                            if (isDirac)
                            {
                                DistributionHelper.setEvidenceState(queryDistribution.getDistribution(), this.evidence);
                                continue;
                            }
                            else
                            {
                                // The instantiated copy is sampled and remembered, so that its
                                // result can be copied back into the original after sampling.
                                instantiatedDistributions.put(queryDistribution.getDistribution(), distribution);
                                sampledDistributions.add(distribution);
                            }
                        }
                        else
                        {
                            sampledDistributions.add(queryDistribution.getDistribution());
                        }
                        // This is the distribution just added, which receives this pass's time
                        // bound and accumulator.
                        Distribution sampledDistribution = sampledDistributions.get(sampledDistributions.size() - 1);

                        distributionMaxTime = EvidenceScope.maxTime(distributionMaxTime, EvidenceScope.maxDistributionTime(sampledDistribution, options.getTerminalTime()));

                        evidenceAccumulators.add(new EvidenceAccumulator(sampledDistribution));
                    }
                }
            }
            Integer maxTime = EvidenceScope.maxTime(maxEvidenceTime, distributionMaxTime);
            Integer lastSampleTime = EvidenceScope.maxTime(maxTime, options.getTerminalTime());

            // One past the last time to sample: a last sample time of 5 gives a limit of 6. The
            // limit is null when no evidence, distribution or terminal time supplies a time.
            sampleTimeTracker.setLimit(lastSampleTime != null ? lastSampleTime + 1 : null);

            sampler.setFixedData(this.evidence);


            int sampleCount = 0;
            Double logW = null;
            int evidenceDistributionCount = sampledDistributions.size();

            // Sample weights are summed only when some log-likelihood is needed.
            boolean likelihoodRequired = options.getLogLikelihood() || options.getConflict() || includeLogLikelihoodCount != 0;

            for (int i = 0; i < iterationCount; i++)
            {
                EvidenceScope.checkCancellation(options);

                try
                {
                    // A sample rejected as inconsistent is skipped without reaching the
                    // accumulators and without adding to sampleCount or logW.
                    this.sampler.sample(this.sampleEvidence, random, this.sampleTimeTracker);
                    sampleCount++;
                    if (likelihoodRequired)
                    {
                        if (logW != null)
                        {
                            // Summed in log space: log weights of log 0.2 and log 0.4 give logW =
                            // log 0.6.
                            logW = EvidenceScope.logSumExp(logW.doubleValue(), this.sampleEvidence.getLogWeight());
                        }
                        else
                        {
                            logW = this.sampleEvidence.getLogWeight();
                        }
                    }
                }
                catch (InconsistentEvidenceException e)
                {
                    continue;
                }

                for (int j = 0; j < sampledDistributions.size(); j++)
                {
                    evidenceAccumulators.get(j).addEvidence(this.sampleEvidence);
                }
            }

            // Every sample was rejected, so nothing can be estimated.
            if (sampleCount == 0)
            {
                throw new InconsistentEvidenceException();
            }

            Double logLikelihood = 0.0;
            if (likelihoodRequired)
            {
                // With no evidence, the log-likelihood is 0 whatever the sampled weights.
                if (this.evidence.size() == 0)
                {
                    logLikelihood = 0.0;
                }
                else
                {
                    // Divides by iterationCount, not sampleCount, so rejected samples count as
                    // weight 0; with logW = log 0.6 over 2 iterations, the result is log 0.3.
                    logLikelihood = logW - Math.log(iterationCount);
                }
            }
            if (options.getLogLikelihood())
            {
                output.setLogLikelihood(logLikelihood);
            }

            InferenceCache.checkConsistency(options, output);


            if (options.getConflict())
            {
                output.setConflict(this.conflictCalculator.calculateConflict(logLikelihood, this.evidence, this.variableBuffer.items, this.variableBuffer.size, options));
            }

            // Distributions that ask for a log-likelihood get the overall value, unless one was
            // set for them after the reset in the preparation loop.
            if (includeLogLikelihoodCount != 0)
            {
                for (int i = 0; i < this.queryDistributions.size(); i++)
                {
                    QueryDistribution queryDistribution = this.queryDistributions.get(i);
                    if (!queryDistribution.getIsEnabled())
                    {
                        continue;
                    }
                    if (queryDistribution.getQueryLogLikelihood())
                    {
                        if (queryDistribution.getLogLikelihood() == null)
                        {
                            queryDistribution.setLogLikelihood(logLikelihood);
                        }
                    }
                }
            }

            // evidenceDistributionCount equals the number of accumulators, so every accumulator is
            // normalized.
            for (int i = 0; i < evidenceDistributionCount; i++)
            {
                evidenceAccumulators.get(i).normalize(true);
            }

            // restore the distributions that were replaced by instantiated copies
            for (Map.Entry<Distribution,Distribution> kvp : instantiatedDistributions.entrySet())
            {
                DistributionHelper.copyWithEvidence(kvp.getKey(), kvp.getValue(), this.evidence);
            }


            CharRef<Map<Node, TopologicalSortNodeInfo>> postProcessRef = new CharRef<>(this.topologicalInfo);
            // Functions are evaluated after the distributions are normalized and restored, so
            // function expressions see the final results.
            PostProcessor.evaluateFunctions(this, options, output, postProcessRef);
            this.topologicalInfo = postProcessRef.value;


            // The comparison runner is created on first use and then reused across queries.
            if (this.comparisonRunner == null)
            {
                this.comparisonRunner = new ComparisonQueryRunner(this.network, new LikelihoodSamplingInferenceFactory());
            }
            this.comparisonRunner.runComparisons(this.queryDistributions, options, this.baseEvidence);

        }
        finally {
            // Runs on every exit, including early returns and exceptions, so no scratch data
            // carries into the next query.
            this.evidencePool.clear();
            this.discretePool.clear();
            this.continuousPool.clear();
            this.unobservedPool.clear();
        }
    }
	
}
