/*
 * Answers queries on a network by giving three other engines the first chance: a delegate that may
 * split the query, a noisy-node path and a decision path. Only when none of them reports that it
 * handled the request does it run its own evaluation. That evaluation propagates the evidence and
 * fills each enabled query distribution, either directly from evidence or by collecting factors
 * through message propagation and marginalizing them into the distribution. It then computes log
 * likelihood and conflict when asked, evaluates query functions and runs comparisons. Working
 * buffers, the cache and a lazily built sub-engine are instance state reused by every query and
 * cleared in a finally block afterwards, and a structure change reallocates them at the start of
 * the next query.
 */
package com.selreto.inference;

import com.selreto.Distribution;
import com.selreto.InvalidNetworkException;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.PropagationMethod;
import com.selreto.Table;
import com.selreto.TopologicalSortNodeInfo;
import com.selreto.VariableContext;

import java.util.Map;

/** 
 * An inference engine that uses Variable Elimination.
*/
public final class VariableEliminationInference implements Inference
{


    // public
    // ============================================================

    /** 
     * Gets the evidence currently attached to the inference.
     * 
     * @return - The evidence currently attached to the inference. 
     */
    @Override
    public final Evidence getEvidence()
    {
        return evidence;
    }

    /** 
     * Sets the evidence used by the inference.
     * 
     * @param value - The evidence used by the inference.
     */
    @Override
    public final void setEvidence(Evidence value)
    {
        // Evidence can never become null, so query reads it without checking; base evidence, by
        // contrast, may be null.
        if (value==null)
        {
            throw new NullPointerException();
        }
        evidence = value;
    }
     
    /** 
     * Gets the base evidence attached to the inference.
     * 
     * @return - The base evidence attached to the inference.
     */
    @Override
    public final Evidence getBaseEvidence()
    {
        return baseEvidence;
    }

    /** 
     * Sets the base evidence attached to the inference.
     * 
     * @param value - The base evidence attached to the inference.
     */
    @Override
    public final void setBaseEvidence(Evidence value)
    {
        // Unlike the other setters this accepts null, and the field also starts as null, so base
        // evidence is optional.
        baseEvidence = value;
    }

    /** 
     * Gets the collection of distributions to be queried when <see cref="query"/> is called.
     * 
     * <p>This collection can be thought of as a <i>query specification</i>.</p> 
     * 
     * @return - The collection of distributions to be queried when <see cref="query"/> is called.
     */
    @Override
    public final QueryDistributionCollection getQueryDistributions()
    {
        return queryDistributions;
    }

    /** 
     * Sets the collection of distributions to be queried.
     * 
     * @param value - The collection of distributions to be queried.
     */
    @Override
    public final void setQueryDistributions(QueryDistributionCollection value)
    {
        // Rejecting null keeps the query loop and isSingleQuery free of null checks on the
        // collection.
        if (value==null)
        {
            throw new NullPointerException();
        }
        queryDistributions = value;
    }

    /** 
     * Gets functions to be queried when <see cref="query"/> is called.
     * 
     * <p>This Collection can be thought of as a <i>query specification</i>.</p> 
     * 
     * @return The collection of functions to be queried when <see cref="query"/> is called.
     */
    @Override
    public final QueryFunctionCollection getQueryFunctions()
    {
        return queryFunctions;
    }

    /** 
     * Sets the collection functions to be queried.
     * 
     * @param value - The collection of functions to be queried.
     */
    @Override
    public final void setQueryFunctions(QueryFunctionCollection value)
    {
        if (value==null)
        {
            throw new NullPointerException();
        }
        queryFunctions = value;
    }

    /**
     * Gets the network used by the inference.
     * 
     * @return The {@link com.selreto.Network} used by the inference.
     */
    @Override
    public final Network getNetwork()
    {
        return network;
    }
        
    /**
     * Creates a new instance of an inference engine using the {@link com.selreto.Network} provided.
     * 
     * @param network - The {@link com.selreto.Network} used by the inference.
     */
    public VariableEliminationInference(Network network)
    {
        super();
        // The network is checked first because every collection built below is bound to it.
        if (network==null)
        {
            throw new NullPointerException("network");
        }
        this.network = network;

        // set up default collections
        this.evidence = new DefaultEvidence(network); 

        // The invalidator registers itself with the network in its constructor.
        this.networkMonitor = new InferenceInvalidator(network,this);

        this.queryDistributions = new DefaultQueryDistributionCollection(network);
        this.queryFunctions = new DefaultQueryFunctionCollection(this.network);

        // Each helper gets a fresh VariableEliminationInferenceFactory, so any engine it creates
        // is of this same type.
        this.conflictCalculator = new ConflictCalculator(network,new VariableEliminationInferenceFactory());    
            
        this.noisyNetworkQuery = new NoisyNetworkQuery(this.network,new VariableEliminationInferenceFactory());
        this.decisionInference = new DecisionInference(this.network,new VariableEliminationInferenceFactory());


        // Runs after the collections are set up; a cyclic network makes construction fail here
        // with InvalidNetworkException.
        initialize();

        this.distributionsChanged = false;

    }


    /** 
     * Validates the network and allocates the working buffers used by the inference.
     */
    private void initialize()
    {
        // The DAG check repeats whenever a structure change forces reinitialisation, so a network
        // made cyclic fails on the next query rather than here.
        if (!network.isDag())
        {
            throw new InvalidNetworkException("Network is not a directed acyclic graph (DAG).");
        }

        // Buffers are sized to the current node and variable counts, which is why a structure
        // change must rerun this method before the next query uses them.
        int nodeCount = network.getNodes().size();
        int variableCount = network.getVariables().size();

        this.variableBuffer = new VariableList2(variableCount);
        this.nodeBuffer = new NodeList(nodeCount);
        this.nodeTimes = new IntegerList(nodeCount);
        this.messages = new MessagePropagator(nodeCount);
        this.workingEvidence = new DefaultEvidence(network);
        this.cache = new DistributionCache(network);
        this.cacheEntries = new CellSet(nodeCount);

        // Dropping the node info map leaves it to whichever path next needs it; the fallbacks and
        // the post processor receive it through a reference and may store a new one.
        this.nodeInfo = null;

        // Cleared here so query reallocates again only after onStructureChanged sets the flag.
        this.structureChanged = false;
            
    }

    final void onStructureChanged()
    {
        // Reallocation is deferred until the next query sees this flag.
        this.structureChanged = true;
    }

    final void onDistributionChanged()
    {
        // The next query resets this flag to false.
        this.distributionsChanged = true;
    }

    /** 
     * Queries the current network for the query distributions and functions.
     * 
     * <param name = "queryOptions">Options for the query</param>
     * <param name = "queryOutput">Output from the query<param>
     */
    @Override
    public final void query(QueryOptions queryOptions,QueryOutput queryOutput) throws InconsistentEvidenceException
    {
        try
        {
            // When the delegate reports true it has filled the output and nothing else runs,
            // although the finally block still clears the buffers.
            if (delegate.queryWithSplit(this,queryOptions,queryOutput))
            {
                return;
            }

            // fallbacks
            if (structureChanged)
            {
                initialize();
            }
            CharRef<Map<Node, TopologicalSortNodeInfo>> noisyRef = new CharRef<Map<Node, TopologicalSortNodeInfo>>(nodeInfo);
            // The noisy-node path gets the current node info through a reference; the map is copied
            // back whether or not it handled the query, so one built during an unsuccessful attempt
            // is kept.
            if (noisyNetworkQuery.query(this,this.evidence,queryOptions,queryOutput,true,noisyRef))
            {
                nodeInfo = noisyRef.value;
                return;
            }
            nodeInfo = noisyRef.value;

            CharRef<Map<Node, TopologicalSortNodeInfo>> decisionRef = new CharRef<Map<Node, TopologicalSortNodeInfo>>(nodeInfo);
            // Same pattern as the noisy-node path, but the decision path also receives the base
            // evidence.
            if (decisionInference.query(this,this.evidence,this.baseEvidence,queryOptions,queryOutput,true,decisionRef))
            {
                nodeInfo = decisionRef.value;
                return;
            }
            nodeInfo = decisionRef.value;

            Network.validateTrialSession();

            // The argument checks come after the fallbacks, so only the engine's own evaluation
            // relies on them.
            if (queryOptions==null)
            {
                throw new NullPointerException("queryOptions");
            }
            if (queryOutput==null)
            {
                throw new NullPointerException("queryOutput");
            }

            // Cancellation is polled before setup, after evidence propagation, for each
            // distribution and after message propagation.
            EvidenceScope.checkCancellation(queryOptions);

            if (distributionsChanged)
            {
                distributionsChanged = false;
            }

            if (structureChanged)
            {
                // Reallocates every buffer to the current network size before any of them is
                // filled.
                initialize();
            }

            // Clearing first means a value that was not requested this time reads as null rather
            // than being left over from a previous query.
            queryOutput.reset();

            Double conflict = null;
            Double logLikelihood = null;
            QueryDistributionCollection queryDistributions = this.queryDistributions;
            Evidence baseEvidence = this.baseEvidence;
            Evidence evidence = this.evidence;
            VariableList2 variableBuffer = this.variableBuffer;
            VariableContextList distributionScratch = this.distributionScratch;
            VariableContextList scratchBufferR = this.scratchBufferR;
            VariableContextList scratchBufferP = this.scratchBufferP;
            VariableContextList scratchBufferQ = this.scratchBufferQ;
            Evidence workingEvidence = this.workingEvidence;
            CellSet cacheEntries = this.cacheEntries;
            DistributionCache cache = this.cache;
            MessagePropagator messages = this.messages;
            // Copied into a local because the anonymous callback below captures it, and a captured
            // local must be effectively final.
            NodeList nodeStack = this.nodeStack;
            ConflictCalculator conflictCalculator = this.conflictCalculator;
            Network network = this.network;

            PairCallback timeGroupCallback = null;

            // The buffer was sized to the network's variable count, which bounds how many
            // variables the evidence can hold; its size is then set from the evidence so later
            // calls read only the filled slots.
            evidence.getVariables(this.variableBuffer.items);
            variableBuffer.size = evidence.size();

            // The terminal time combines the latest evidence time with the terminal time from the
            // options.
            Integer terminalTime = EvidenceScope.maxEvidenceTime(evidence,variableBuffer.items,variableBuffer.size,queryOptions.getTerminalTime());

            // True when at most one thing is requested: for example one enabled distribution that
            // does not ask for log likelihood, with the log likelihood and conflict options off,
            // gives a count of 1.
            this.cacheEntries.dirty = isSingleQuery(queryDistributions,queryOptions);

            boolean isEvidenceInconsistent = false;
            Evidence baseEvidenceInFull = null;

            // inconsistent evidence sets the log likelihood to negative infinity

            Ref<Boolean> isEvidenceInconsistentRef = new Ref<Boolean>();
            // Returns the evidence used for all later filling and evaluation, and reports
            // inconsistency through the reference.
            baseEvidenceInFull = EvidenceScope.propagateEvidence(network,evidence,workingEvidence,isEvidenceInconsistentRef,variableBuffer.items,variableBuffer.size);
            isEvidenceInconsistent = isEvidenceInconsistentRef.value;
            if (isEvidenceInconsistent)
            {
                // Because the value is no longer null, the later log likelihood computation is
                // skipped and negative infinity is what gets reported.
                logLikelihood = Double.NEGATIVE_INFINITY;
            }

            EvidenceScope.checkCancellation(queryOptions);

            int queryDistributionCount = queryDistributions.size();
            boolean isHavingEvidenceRetracted = false;

            boolean computeLogLikelihood = false;

            // Disabled entries are skipped entirely and keep their previous log likelihood.
            for (int i = queryDistributionCount - 1; i >= 0; --i)
            {
                QueryDistribution queryDistribution;
                if ((queryDistribution = queryDistributions.get(i)).getIsEnabled())
                {
                    // Cleared so that the fill-in after the loop can tell which entries still need
                    // a value.
                    queryDistribution.setLogLikelihood(null);
                    Distribution distribution;

                    EvidenceScope.checkCancellation(queryOptions);

                    distribution = queryDistribution.getDistribution();

                    if (EvidenceScope.needsEvidenceRetraction(distribution,queryOptions,evidence))
                    {
                        // The sub-engine and its options and output are created together on first
                        // need and reused by later queries.
                        if (subInference==null)
                        {
                            subInference = new VariableEliminationInference(network);
                            subQueryOptions = new VariableEliminationQueryOptions();
                            subQueryOutput = new VariableEliminationQueryOutput();
                        }

                        // The flag travels in a holder because a Java boolean cannot be passed by
                        // reference; it is copied back so later distributions see whether a
                        // retraction has already happened.
                        BooleanFlag isHavingEvidenceRetractedFlag = new BooleanFlag();
                        isHavingEvidenceRetractedFlag.flag = isHavingEvidenceRetracted;

                        EvidenceScope.runRetractedQuery(queryDistribution,queryOptions,subInference,subQueryOptions,subQueryOutput,evidence,subInference.getEvidence(),isHavingEvidenceRetractedFlag);

                        isHavingEvidenceRetracted = isHavingEvidenceRetractedFlag.flag;
                            
                    } else
                    {
                        // A null distribution is only rejected on this path, after the retraction
                        // check has already been given it.
                        if (distribution==null)
                        {
                            throw new IllegalArgumentException("Distributions cannot be null.");
                        }

                        // the target distribution (i.e. the requested one)
                        Distribution targetDistribution = distribution;

                        VariableContextList checkDistribution = distributionScratch;

                        // The sorted variables go into a reusable array that grows only when too
                        // small: with capacity 4, a five-variable distribution gets a new array of
                        // length 5, and later queries keep it.
                        checkDistribution.size = distribution.getSortedVariables().size();

                        if (checkDistribution.items.length < checkDistribution.size)
                        {
                            checkDistribution.items = new VariableContext[checkDistribution.size];
                        }

                        distribution.getSortedVariables().toArray(checkDistribution.items);

                        EvidenceScope.checkQueryDistribution(distribution,this.evidence,queryOptions,false);

                        // The table is taken from the requested distribution before distribution
                        // may be reassigned, so normalisation always applies to the requested
                        // table.
                        Table table = distribution.getTable();

                        VariableContextList scratch;

                        // The labelled block lets the Dirac case leave early with break, skipping
                        // propagation, copy-back and normalisation.
                        evaluate:
                        {
                            // Full evaluation runs only when neither shortcut fills the
                            // distribution, that is, setting it to a constant one or filling it
                            // directly from node evidence.
                            if (!DistributionHelper.setConstantOne(distribution) && !DistributionHelper.fillFromNodeEvidence(distribution,baseEvidenceInFull,network,queryOptions.getPropagation()))
                            {

                                Pair EvidenceSplitPair = new Pair();
                                // the scope that we are actually going to evaluate
                                distribution = targetDistribution;
                                scratch = distributionScratch;
                                // Reports whether evidence nodes fall in the distribution's scope
                                // and puts into the pair the distribution to evaluate and whether
                                // the result is Dirac.
                                boolean hasEvidenceNodes = DistributionHelper.computeEvidenceSplit(distribution,baseEvidenceInFull,scratchBufferR,scratchBufferP,scratchBufferQ,EvidenceSplitPair);
                                Distribution evidenceDistribution = (Distribution)EvidenceSplitPair.first;
                                boolean isDirac = (boolean)EvidenceSplitPair.second;

                                if (hasEvidenceNodes)
                                {
                                    if (isDirac)
                                    {
                                        // A Dirac result is fully determined by the evidence
                                        // state, so nothing is left to compute.
                                        DistributionHelper.setEvidenceState(distribution,baseEvidenceInFull);
                                        break evaluate;
                                    }

                                    // Evaluation continues on the reduced distribution, and
                                    // scratch follows it to scratchBufferR, which the split
                                    // filled.
                                    distribution = evidenceDistribution;
                                    scratch = scratchBufferR;
                                }

                                // Both stacks are emptied before the callback refills them in
                                // parallel, so the i-th time always belongs to the i-th node.
                                nodeStack.size = 0;
                                this.valueStack.size = 0;

                                {
                                    // collects each node and its time into nodeStack and valueStack
                                    timeGroupCallback = new PairCallback()
                                    {
                                        @Override
                                        public final void accept(Object n, Object t)
                                        {
                                            Node node = (Node)n;
                                            Integer time = (Integer)t;

                                            nodeStack.add(node);
                                            valueStack.add(time);
                                        }
                                    };
                                }
                                // Each variable in scratch yields a node and time pair pushed onto
                                // the two stacks.
                                EvidenceScope.collectTimeGroupsArray(scratch.items,scratch.size,timeGroupCallback);

                                // The cache is handed to marginalization only when caching is on;
                                // otherwise null is passed and nothing is stored.
                                DistributionCache cacheDistributionOrNull = useCache ? cache : null;

                                boolean foundDistribution = false;
                                Distribution multiplied;

                                if (useCache && cache !=null)
                                {
                                    // On a hit the cached product is marginalized onto the
                                    // distribution, skipping message propagation entirely.
                                    multiplied = cache.lookup(distribution.getSortedVariables());
                                    if (multiplied !=null)
                                    {
                                        MarginalizationHelper.marginalize(distribution,multiplied,queryOptions.getPropagation());
                                        foundDistribution = true;
                                    }
                                }

                                if (!foundDistribution)
                                {
                                    // Propagation runs up to the later of the evidence terminal
                                    // time and the distribution's own time.
                                    final Integer finalTerminalTime = EvidenceScope.maxTime(terminalTime,EvidenceScope.maxDistributionTime(distribution,queryOptions.getTerminalTime()));

                                    final Node[] nodes = nodeStack.items;
                                    final Integer[] terminalTimes = valueStack.items;
                                    final int terminalCount = nodeStack.size;
                                    final Evidence finalEvidence = evidence;
                                    final DistributionCache finalCache = cacheDistributionOrNull;

                                    // The collector is told of every node that propagation
                                    // reaches, with its time and whether it contributes a factor.
                                    final DistributionCollector collector = new DistributionCollector(baseEvidenceInFull,cacheEntries,network.getNodes().size());

                                    messages.propagate(nodes,terminalTimes,terminalCount,finalTerminalTime,finalEvidence,false,
                                        new TriConsumer()
                                        {
                                            @Override
                                            public final void accept(Object na,Object t,Object isFactor)
                                            {
                                                Node node = (Node)na;
                                                Integer time = (Integer)t;
                                                final Boolean isFactorBoolean = (Boolean)isFactor;
                                                collector.addNode(node,time,isFactorBoolean.booleanValue());
                                            }
                                        },
                                        false,queryOptions.getTerminalTime(),queryOptions.getPropagation());

                                    EvidenceScope.checkCancellation(queryOptions);

                                    // Sized exactly to the collector's count before it is filled.
                                    Distribution[] distributions = new Distribution[collector.getDistributionCount()];
                                    collector.getDistributions(distributions);

                                    Ref<Double> weightRef = new Ref<Double>();
                                    // Gaussian factors are multiplied first; the remaining factors
                                    // are then marginalized into the distribution, and the product
                                    // may be stored in the cache.
                                    distributions = EvidenceScope.multiplyGaussianFactors(distributions,distribution,baseEvidenceInFull,weightRef);
                                    double weight = weightRef.value;

                                    Ref<Double> weightRef2 = new Ref<Double>();
                                    MarginalizationHelper.marginalizeInto(network,queryOptions,distributions,distribution,baseEvidenceInFull,cacheEntries,weightRef2,finalCache,true);
                                    double newWeight = weightRef2.value;

                                }

                                if (distribution!=targetDistribution)
                                {
                                    // When the reduced distribution was evaluated, its result is
                                    // copied into the requested one together with the evidence.
                                    DistributionHelper.copyWithEvidence(targetDistribution,distribution,baseEvidenceInFull);
                                }

                                // Normalises the requested table according to the options.
                                EvidenceScope.normalizeTable(table,queryOptions);

                            }
                        }

                        if (queryDistribution.getQueryLogLikelihood())
                        {
                            // One distribution asking for log likelihood is enough to compute it
                            // once for all of them.
                            computeLogLikelihood = true;
                        }

                    }
                }
            }

            // Conflict is calculated from the log likelihood, so it forces the computation just as
            // the log likelihood option does; for example, conflict on and nothing else asking
            // makes this true.
            boolean forceComputeLogLikelihood =
                (!computeLogLikelihood && queryOptions.getLogLikelihood())
                || (!computeLogLikelihood && queryOptions.getConflict());

            boolean computeAnyLogLikelihood = computeLogLikelihood || forceComputeLogLikelihood;

            if (computeAnyLogLikelihood)
            {
                // Skipped when inconsistent evidence already set negative infinity.
                if (logLikelihood ==null)
                {
                    logLikelihood = computeLogLikelihood(queryOptions,evidence,baseEvidenceInFull,terminalTime);
                }
            }

            if (queryOptions.getLogLikelihood()) 
            {
                // Written only when requested, so otherwise the output keeps the null from reset.
                queryOutput.setLogLikelihood(logLikelihood);
            }
            InferenceCache.checkConsistency(queryOptions,queryOutput);

            if (queryOptions.getConflict()) 
            {
                // Uses the log likelihood and the evidence variables still held in variableBuffer.
                conflict = conflictCalculator.calculateConflict(logLikelihood,evidence,variableBuffer.items,variableBuffer.size,queryOptions);
                queryOutput.setConflict(conflict);
            }


            if (computeLogLikelihood)
            {
                // The shared log likelihood goes to every enabled entry that asked for one;
                // entries that already hold a value keep it.
                for(int i=0; i < queryDistributions.size(); i++)
                {
                    QueryDistribution qd;
                    if ((qd=queryDistributions.get(i)).getIsEnabled())
                    {
                        if (qd.getQueryLogLikelihood() && qd.getLogLikelihood() ==null)
                        {
                            qd.setLogLikelihood(logLikelihood);
                        }
                    }
                }
            }

            CharRef<Map<Node, TopologicalSortNodeInfo>> postProcessRef = new CharRef<Map<Node, TopologicalSortNodeInfo>>(nodeInfo);
            // Query functions are evaluated only after distributions, log likelihood and conflict
            // are all in place.
            PostProcessor.evaluateFunctions(this,queryOptions,queryOutput,postProcessRef);
            nodeInfo = postProcessRef.value;

            if (this.queryRunner == null)
            {
                // The comparison runner is built once, on first use, and reused by later queries.
                this.queryRunner = new ComparisonQueryRunner(network,new VariableEliminationInferenceFactory());
            }
            this.queryRunner.runComparisons(queryDistributions,queryOptions,baseEvidence);

        }
        finally
        {
            // Runs on every exit, whether the query returned early, completed or threw, so the
            // next query starts with empty buffers and an empty cache.
            this.cacheEntries.clear();
            this.cache.clear();
            this.variableBuffer.clear();
            this.nodeBuffer.clear();
            this.distributionScratch.clear();
            this.scratchBufferP.clear();
            this.scratchBufferQ.clear();
            this.scratchBufferR.clear();
            this.nodeStack.clear();
        }

    }

        
    // find out if we have only one query

    private static boolean isSingleQuery(QueryDistributionCollection queryDistributions,QueryOptions queryOptions)
    {
        // Counts requested outputs: the log likelihood or conflict option (conflict needs the log
        // likelihood), each enabled distribution, and one more for each distribution asking for
        // log likelihood. With an option on and one enabled distribution the count reaches 2 and
        // the result is false; with nothing requested it is 0 and the result is true.
        int count = 0;
        if (queryOptions.getLogLikelihood() || queryOptions.getConflict())
        {
            count++;
        }
        int queryDistributionCount = queryDistributions.size();
        for (int i=0; i < queryDistributionCount; ++i)
        {
            QueryDistribution queryDistribution;
            if ((queryDistribution=queryDistributions.get(i)).getIsEnabled())
            {
                count++;
                if (queryDistribution.getQueryLogLikelihood())
                {
                    count++;
                }
                // Once the count passes 1 the answer is settled, so the remaining distributions
                // are not inspected.
                if (count>1)
                {
                    break;
                }
            }
        }

        if (count>1)
        {
            return false;
        }
        return true;
    }

    /** 
     * Computes the log likelihood for the evidence provided.
     * 
     * <param name = "queryOptions">Options for the query</param>
     * <param name = "queryEvidence">The evidence to compute the likelihood for</param>
     * <param name = "propagatedEvidence">The evidence to use for propagation</param>
     * <param name = "terminalTime">The terminal time for the query</param>
     */
    private double computeLogLikelihood(QueryOptions queryOptions, Evidence queryEvidence,Evidence propagatedEvidence,Integer terminalTime)
    {
        int n = queryEvidence.size();
        // With no evidence, sum propagation gives probability 1 and hence a log likelihood of 0,
        // so no propagation is needed.
        if (n==0 && queryOptions.getPropagation()==PropagationMethod.SUM)
        {
            return (double)0;
        }

        // Relies on variableBuffer still holding the evidence variables filled by query, so this
        // method must only be called after that step.
        EvidenceScope.collectQueryNodes(queryEvidence,variableBuffer.items,variableBuffer.size,terminalTime,nodeBuffer,nodeTimes,network,queryOptions.getPropagation());

        boolean logProbForDiscrete = true;

        // The weight is taken as a log probability for discrete variables, because of the flag set
        // just above.
        return EvidenceWeightCalculator.computeWeight(network,queryOptions,messages,propagatedEvidence,cacheEntries,nodeBuffer.items,nodeTimes.items,nodeBuffer.size,terminalTime,logProbForDiscrete);
    }

    /**
     * Never null after construction, because the setter rejects null.
     */
    private Evidence evidence;
    private Evidence workingEvidence;
    private Evidence baseEvidence = null;

    private QueryDistributionCollection queryDistributions;
    private QueryFunctionCollection queryFunctions;

    private CellSet cacheEntries;
    private DistributionCache cache;

    /**
     * Never reassigned in this class, so the cache is always consulted.
     */
    private boolean useCache = true;

    // fallbacks

    private VariableEliminationInference subInference;
    /**
     * Created together with subInference, only when a distribution needs evidence retraction.
     */
    private VariableEliminationQueryOptions subQueryOptions;
    private VariableEliminationQueryOutput subQueryOutput;

    private DecisionInference decisionInference;
    private NoisyNetworkQuery noisyNetworkQuery;
    /**
     * Given the first chance at every query.
     */
    private InferenceCache delegate = new InferenceCache(new VariableEliminationInferenceFactory());

    private final Network network;
    /** Held here, as the network holds its monitors only weakly. */
    private InferenceInvalidator networkMonitor;
    private VariableList2 variableBuffer;
    private NodeList nodeBuffer;
    private IntegerList nodeTimes;
    private VariableContextList distributionScratch = new VariableContextList(4);

    private VariableContextList scratchBufferP = new VariableContextList(4);
    private VariableContextList scratchBufferQ = new VariableContextList(4);
    private VariableContextList scratchBufferR = new VariableContextList(4);

    /**
     * Package-visible parallel stacks filled by the time-group callback during query.
     */
    NodeList nodeStack = new NodeList(4);
    IntegerList valueStack = new IntegerList(4);

    private MessagePropagator messages; 
    /**
     * Shared with the fallbacks and the post processor through CharRef holders, each of which may
     * replace it.
     */
    private Map<Node, TopologicalSortNodeInfo> nodeInfo;
    private ConflictCalculator conflictCalculator;

    /**
     * Set by onStructureChanged and cleared by initialize.
     */
    private boolean structureChanged;

    private boolean distributionsChanged;
    private ComparisonQueryRunner queryRunner;

}
