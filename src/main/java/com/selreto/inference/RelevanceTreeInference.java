/*
 * Answers probability and log-likelihood queries on a directed acyclic network. query first asks
 * the cache, then a first-pass and a second-pass engine, and runs its own path only when none of
 * them answers. On that path it propagates the evidence, routes each enabled query distribution to
 * evidence filling, retracted variable elimination or a list sorted by its latest variable, then
 * hands that list to computeQueries. computeQueries builds a relevance tree for the latest
 * unanswered query, answers every query the tree covers, and repeats until all are answered.
 * initialize builds the size-dependent buffers and the topological order, and runs again on the
 * next query after markStructureDirty.
 */
package com.selreto.inference;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.InvalidNetworkException;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.PropagationMethod;
import com.selreto.Table;
import com.selreto.TopologicalSort;
import com.selreto.TopologicalSortNodeInfo;
import com.selreto.Variable;
import com.selreto.VariableContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Contains code to perform inference using the relevance tree algorithm.
 *
 */
public final class RelevanceTreeInference implements Inference {

    /**
     * All buffers and arrays below are sized from this network's node and variable counts.
     */
    final Network network;
    /** Held here, as the network holds its monitors only weakly. */
    private InferenceInvalidator2 networkMonitor;

    /**
     * Both engines are tried before the relevance tree path, and each may replace nodeCache
     * through the reference it is given.
     */
    private NoisyNetworkQuery firstPassEngine;
    private DecisionInference secondPassEngine;
    /**
     * Rebuilt in initialize so its capacity matches the current node count.
     */
    private MessagePropagator propagator;
    private QueryDistributionCollection queryDistributions;
    private QueryFunctionCollection queryFunctions;
    private Evidence evidence;
    /**
     * Scratch evidence passed to retracted-query runs alongside the real evidence.
     */
    private Evidence auxEvidence;
    private DefaultEvidence workingEvidence;
    /**
     * Null unless set; passed on to the second pass, variable elimination and comparison runs.
     */
    private Evidence baseEvidence = null;
    /**
     * Consulted first in query, and a hit returns before any other work.
     */
    private InferenceCache cacheInference = new InferenceCache(new RelevanceTreeInferenceFactory());
    private ConflictCalculator conflictEvaluator;
    private ComparisonQueryRunner comparisonRunner;
    private VariableEliminationInference eliminationInference;
    /**
     * Options and output are reused both by retracted queries and by queries deferred in
     * computeQueries.
     */
    private VariableEliminationQueryOptions eliminationOptions;
    private VariableEliminationQueryOutput eliminationOutput;

    /**
     * Parallel lists of the node and time groups of the query being computed, emptied by setting
     * size to 0 before each use.
     */
    NodeList visitedNodes = new NodeList(4);
    IntegerList visitedTimes = new IntegerList(4);

    private Node[] sortedNodes;
    /**
     * Maps a node index to its position in sortedNodes, for example a sort of [B, A] where A has
     * index 0 and B index 1 gives [1, 0]; the sort comparator in query reads it.
     */
    private int[] nodeOrder;
    /**
     * Null after initialize; threaded through both engines and the post-processor, each of which
     * may return a replacement.
     */
    private Map<Node, TopologicalSortNodeInfo> nodeCache;

    /**
     * The variable buffer receives the evidence variables; the node and time buffers receive
     * evidence node/time pairs for the weight check.
     */
    private VariableList2 variableBuffer;
    private NodeList nodeBuffer;
    private IntegerList timeBuffer;

    /**
     * Set by markStructureDirty and cleared only by initialize, which query runs when it is set.
     */
    private boolean structureDirty;
    private boolean evidenceDirty;

    /**
     * Rejects a null network, and initialize throws InvalidNetworkException when the network is
     * not a DAG.
     */
    public RelevanceTreeInference(Network network) {

        if (network == null) {
            throw new NullPointerException("network");
        }
        this.network = network;

        // The monitor needs this instance, so it is created before initialize and kept in a field
        // for the lifetime of the engine.
        this.networkMonitor = new InferenceInvalidator2(this.network, this);

        this.evidence = new DefaultEvidence(this.network);
        this.auxEvidence = new DefaultEvidence(this.network);

        this.queryDistributions = new DefaultQueryDistributionCollection(this.network);
        this.queryFunctions = new DefaultQueryFunctionCollection(this.network);

        this.conflictEvaluator = new ConflictCalculator(this.network, new RelevanceTreeInferenceFactory());

        this.eliminationInference = new VariableEliminationInference(network);
        this.eliminationOptions = new VariableEliminationQueryOptions();
        this.eliminationOutput = new VariableEliminationQueryOutput();

        this.firstPassEngine = new NoisyNetworkQuery(this.network, new RelevanceTreeInferenceFactory());
        this.secondPassEngine = new DecisionInference(this.network, new RelevanceTreeInferenceFactory());

        initialize();

        this.evidenceDirty = false;
    }



    @Override
    public Network getNetwork() {
        return network;
    }

    /**
     * Any structural change leaves the node-sized arrays stale, so this rebuilds them all from the
     * current network and clears structureDirty.
     */
    private void initialize() {

        if (!this.network.isDag()) {
            throw new InvalidNetworkException("Network is not a directed acyclic graph (DAG).");
        }

        int nodeCount = this.network.getNodes().size();

        this.variableBuffer = new VariableList2(this.network.getVariables().size());
        this.nodeBuffer = new NodeList(this.network.getNodes().size());
        this.timeBuffer = new IntegerList(this.network.getNodes().size());

        this.workingEvidence = new DefaultEvidence(this.network);

        // nodeOrder below depends on this order, so the sort must run before it.
        this.sortedNodes = TopologicalSort.sort(this.network);

        this.nodeOrder = new int[this.network.getNodes().size()];
        this.nodeCache = null;

        // we order the nodes to determine the node order of a variable.

        for (int i = 0; i < sortedNodes.length; i++) {
            Node node = sortedNodes[i];
            this.nodeOrder[node.getIndex()] = i;
        }

        this.propagator = new MessagePropagator(this.network.getNodes().size());
        this.structureDirty = false;
    }

    final void markStructureDirty() {
        this.structureDirty = true;
    }

    @SuppressWarnings("Unused")
    final void markEvidenceDirty() {
        this.evidenceDirty = true;
    }


    @Override
    public Evidence getEvidence() {
        return evidence;
    }

    @Override
    public void setEvidence(Evidence value) {
        // Evidence may not be null, unlike base evidence, which accepts null.
        if (value == null) {
            throw new NullPointerException();
        }
        this.evidence = value;
    }

    @Override
    public Evidence getBaseEvidence() {
        return baseEvidence;
    }

    @Override
    public void setBaseEvidence(Evidence value) {
        this.baseEvidence = value;
    }

    @Override
    public QueryDistributionCollection getQueryDistributions() {
        return queryDistributions;
    }

    @Override
    public void setQueryDistributions(QueryDistributionCollection value) {
        if (value == null) {
            throw new NullPointerException();
        }
        this.queryDistributions = value;
    }

    @Override
    public QueryFunctionCollection getQueryFunctions() {
        return queryFunctions;
    }

    @Override
    public void setQueryFunctions(QueryFunctionCollection value) {
        if (value == null) {
            throw new NullPointerException();
        }
        this.queryFunctions = value;
    }

    /**
     * Null options or output are rejected only after the cache and both engines have declined the
     * query.
     */
    @SuppressWarnings("Convert2Diamond")
    @Override
    public void query(QueryOptions queryOptions, QueryOutput queryOutput) throws InconsistentEvidenceException {

        try {

            if (this.cacheInference.queryWithSplit(this, queryOptions, queryOutput)) {
                // already computed
                return;
            }

            if (this.structureDirty) {
                this.initialize();
            }

            // The reference carries the current nodeCache in and whatever the engine leaves there
            // back out.
            CharRef<Map<Node, TopologicalSortNodeInfo>> firstPassRef = new CharRef<Map<Node, TopologicalSortNodeInfo>>(this.nodeCache);

            boolean firstPassAnswered = this.firstPassEngine.query(this, this.evidence, queryOptions, queryOutput, true, firstPassRef);

            this.nodeCache = firstPassRef.value;

            if (firstPassAnswered) {
                return;
            }

            CharRef<Map<Node, TopologicalSortNodeInfo>> secondPassRef = new CharRef<Map<Node, TopologicalSortNodeInfo>>(this.nodeCache);

            boolean secondPassAnswered = this.secondPassEngine.query(this, this.evidence, baseEvidence, queryOptions, queryOutput, true, secondPassRef);

            this.nodeCache = secondPassRef.value;

            if (secondPassAnswered) {
                return;
            }

            Network.validateTrialSession();

            if (queryOptions == null) {
                throw new NullPointerException("queryOptions");
            }
            if (queryOutput == null) {
                throw new NullPointerException("queryOutput");
            }

            // Stays null until computed, except that inconsistent evidence sets it to negative
            // infinity, which also skips the weight calculation below.
            Double U = null;

            EvidenceScope.checkCancellation(queryOptions);

            if (this.evidenceDirty) {
                this.evidenceDirty = false;
            }

            if (this.structureDirty) {
                this.initialize();
            }

            // Clears earlier log-likelihood and conflict results so a stale value is not returned.
            queryOutput.reset();

            // The evidence writes its variables into the buffer array, which initialize sized to
            // the variable count, and the size is taken from the evidence count.
            this.evidence.getVariables(this.variableBuffer.items);
            this.variableBuffer.size = this.evidence.size();

            Integer maxEvidenceTime = EvidenceScope.maxEvidenceTime(this.evidence, this.variableBuffer.items, this.variableBuffer.size, queryOptions.getTerminalTime());

            // start by putting evidence into the network in-place.

            Ref<Boolean> isEvidenceInconsistentRef = new Ref<Boolean>();

            // Writes the propagated evidence into workingEvidence, returns the evidence to use for
            // the rest of the query, and reports inconsistency through the reference.
            Evidence actualEvidence = EvidenceScope.propagateEvidence(this.network, this.evidence, this.workingEvidence, isEvidenceInconsistentRef, this.variableBuffer.items, this.variableBuffer.size);

            boolean isEvidenceInconsistent = isEvidenceInconsistentRef.value;

            if (isEvidenceInconsistent) {
                U = Double.NEGATIVE_INFINITY;
            }

            EvidenceScope.checkCancellation(queryOptions);

            // Collects the distributions that still need a relevance tree, possibly as reduced
            // copies.
            List<Distribution> validDistributions = new ArrayList<Distribution>(this.queryDistributions.size());

            // Maps an original query distribution to its reduced copy, so results can be copied
            // back after computation; created only when needed.
            Map<Distribution,Distribution> fromTo = null;

            VariableContextList unobservedVars = new VariableContextList(1);
            VariableContextList discreteVars = new VariableContextList(1);
            VariableContextList continuousVars = new VariableContextList(1);

            boolean hasEvidenceRetraction = false;

            boolean logLikelihoodEnabled = false;

            // Disabled queries are left untouched; each enabled one is retracted, constant, filled
            // from evidence, set to its observed state, reduced, or queued as it is.
            for (int i = 0; i < this.queryDistributions.size(); i++) {
                final QueryDistribution qdi = this.queryDistributions.get(i);

                if (qdi.getIsEnabled()) {

                    // Cleared so that the fill at the end sets a value only for queries no earlier
                    // step has set.
                    qdi.setLogLikelihood(null);

                    EvidenceScope.checkQueryDistribution(qdi.getDistribution(), this.evidence, queryOptions, false);

                    boolean needsRetraction = EvidenceScope.needsEvidenceRetraction(qdi.getDistribution(), queryOptions, this.evidence);

                    if (needsRetraction) {
                        // evaluated separately using variable elimination
                        BooleanFlag hasEvidenceRetractionRef = new BooleanFlag();
                        // The flag object carries hasEvidenceRetraction into the retracted run and
                        // the updated value back out.
                        hasEvidenceRetractionRef.flag = hasEvidenceRetraction;
                        EvidenceScope.runRetractedQuery(qdi, queryOptions,
                            this.eliminationInference, this.eliminationOptions, this.eliminationOutput, this.evidence, this.auxEvidence,
                            hasEvidenceRetractionRef);
                        hasEvidenceRetraction = hasEvidenceRetractionRef.flag;
                    }
                    else {

                        boolean queryLL = qdi.getQueryLogLikelihood();

                        if (queryLL) {
                            logLikelihoodEnabled = true;
                        }

                        // When this returns true the distribution needs no further work.
                        boolean isConstant = DistributionHelper.setConstantOne(qdi.getDistribution());

                        if (!isConstant) {

                            // The node of the first sorted variable must belong to this network,
                            // otherwise the query is rejected.
                            VariableContext vc = qdi.getDistribution().getSortedVariables().get(0);
                            Variable v = vc.getVariable();
                            Node node = v.getNode();
                            Network network2 = node.getNetwork();

                            if (network2 != this.network) {
                                throw new IllegalStateException(String.format("Variable [%s] does not belong to network [%s]", v.getName(), this.network.getName()));
                            }

                            final Pair<Distribution,Boolean> pair = new Pair<Distribution, Boolean>();

                            // When the evidence alone determines the distribution, no propagation
                            // is needed for it.
                            if (DistributionHelper.fillFromNodeEvidence(qdi.getDistribution(), actualEvidence, this.network, queryOptions.getPropagation())) {

                                // nothing to do
                            }
                            else {

                                // pair.first receives a reduced distribution and pair.second
                                // whether the evidence makes it a Dirac, meaning a single observed
                                // state.
                                boolean hasEvidenceNodes = DistributionHelper.computeEvidenceSplit(qdi.getDistribution(), actualEvidence, unobservedVars, discreteVars, continuousVars, pair);

                                Distribution newDst = pair.first;
                                boolean isDirac = pair.second;

                                if (hasEvidenceNodes) {
                                    // A Dirac result is written straight from the evidence; only a
                                    // non-Dirac reduced copy is queued and mapped back later.
                                    if (isDirac) {
                                        DistributionHelper.setEvidenceState(qdi.getDistribution(), actualEvidence);
                                    }
                                    else {
                                        if (fromTo == null) {
                                            fromTo = new HashMap<Distribution,Distribution>();
                                        }
                                        fromTo.put(qdi.getDistribution(), newDst);
                                        validDistributions.add(newDst);
                                    }
                                }
                                else {
                                    // otherwise just take the distribution itself
                                    validDistributions.add(qdi.getDistribution());
                                }
                            }
                        }
                    }

                }
            }

            // sort into topological order

            if (validDistributions.size() > 1) {

                // Each distribution's key is the greatest key over its variables, built from each
                // variable's time and topological position. Ascending order puts the
                // latest-reaching distribution last, so computeQueries, which walks backwards,
                // builds its first tree for it.
                Collections.sort(validDistributions, new Comparator() {
                    @Override
                    public int compare(Object left, Object right) {
                        Distribution a = (Distribution)left;
                        Distribution b = (Distribution)right;
                        TemporalOrderKey ka = null;
                        List<VariableContext> a2 = a.getSortedVariables();
                        for (int i = 0, ni = a2.size(); i < ni; i++) {
                            VariableContext va = a2.get(i);
                            TemporalOrderKey key = new TemporalOrderKey(va.getTime(), nodeOrder[va.getVariable().getNode().getIndex()]);
                            if (ka == null) {
                                ka = key;
                            }
                            else if (key.compareWith(ka) > 0) {
                                // get max
                                ka = key;
                            }
                        }
                        TemporalOrderKey kb = null;
                        List<VariableContext> b2 = b.getSortedVariables();
                        for (int i = 0, ni = b2.size(); i < ni; i++) {
                            VariableContext vb = b2.get(i);
                            TemporalOrderKey key = new TemporalOrderKey(vb.getTime(), nodeOrder[vb.getVariable().getNode().getIndex()]);
                            if (kb == null) {
                                kb = key;
                            }
                            else if (key.compareWith(kb) > 0) {
                                // get max
                                kb = key;
                            }
                        }
                        return ka.compareWith(kb);
                    }
                });


            }

            // Holds node/time ids covered by the first propagation, and exists only when a
            // likelihood is needed.
            HashSet<Integer> computedSet = null;

            // U is needed for the overall log-likelihood, for conflict, or for any query asking
            // for its own log-likelihood.
            boolean calcU = queryOptions.getLogLikelihood() || queryOptions.getConflict() || logLikelihoodEnabled;

            if (calcU) {
                computedSet = new HashSet<Integer>();
            }

            Ref<Double> uRef = new Ref<Double>();

            // internal version of this function returns U value

            computeQueries(validDistributions, queryOptions, maxEvidenceTime, actualEvidence, calcU, computedSet, uRef);

            // replace any distributions with observed
            if (fromTo != null) {
                for (Map.Entry<Distribution,Distribution> kvp : fromTo.entrySet()) {
                    DistributionHelper.copyWithEvidence(kvp.getKey(), kvp.getValue(), actualEvidence);
                }
            }

            if (calcU) {

                // With no evidence and sum propagation the likelihood is 1, so U is log 1 = 0.
                if (this.evidence.size() == 0 && queryOptions.getPropagation() == PropagationMethod.SUM) {
                    // no evidence with sum propagation
                    U = 0.0;
                }
                else {

                    if (U == null) {
                        // Fills nodeBuffer and timeBuffer with the evidence node/time pairs that U
                        // must account for.
                        EvidenceScope.collectQueryNodes(this.evidence, this.variableBuffer.items, this.variableBuffer.size, maxEvidenceTime, this.nodeBuffer, this.timeBuffer, this.network, queryOptions.getPropagation());

                        boolean fullyCovered = true;

                        for (int i = 0; i < this.nodeBuffer.size; i++) {
                        final Node node = this.nodeBuffer.items[i];
                            // These ids are looked up in computedSet, so they must use the same
                            // numbering as the keys computeQueries adds.
                            int id = EvidenceScope.nodeTimeIndex(node, this.timeBuffer.items[i], this.network.getNodes().size());
                            if (!computedSet.contains(id)) {
                                fullyCovered = false;
                                break;
                            }
                        }

                        if (fullyCovered) {
                            // Every evidence pair was covered by the first propagation, so its
                            // accumulated sum is the full U.
                            U = uRef.value;
                        }
                        else {
                            // not all evidence was covered by the query computations, so compute the weight separately
                            CellSet cellSetBuffer = new CellSet(this.network.getNodes().size());

                            U = EvidenceWeightCalculator.computeWeight(this.network, queryOptions, this.propagator, actualEvidence, cellSetBuffer, this.nodeBuffer.items, this.timeBuffer.items, this.nodeBuffer.size, maxEvidenceTime, true);
                        }
                    }
                }
            }
            if (queryOptions.getLogLikelihood()) {
                queryOutput.setLogLikelihood(U);

                queryOutput.getLogLikelihood().doubleValue();
            }
            InferenceCache.checkConsistency(queryOptions, queryOutput);

            if (queryOptions.getConflict()) {

                // Conflict is derived from U together with the evidence variables.
                Double conflict = this.conflictEvaluator.calculateConflict(U, this.evidence, this.variableBuffer.items, this.variableBuffer.size, queryOptions);

                queryOutput.setConflict(conflict);
            }

            if (logLikelihoodEnabled) {
                // we don't fill in disabled or non LL queries.
                for (int i = 0; i < this.queryDistributions.size(); i++) {
                    final QueryDistribution query = this.queryDistributions.get(i);
                    // Queries that already hold a log-likelihood, such as retracted ones, keep
                    // their own value.
                    if (query.getIsEnabled() && query.getQueryLogLikelihood() && query.getLogLikelihood() == null) {
                        query.setLogLikelihood(U);
                    }
                }
            }

            // postprocess queries

            CharRef<Map<Node, TopologicalSortNodeInfo>> postProcessRef = new CharRef<Map<Node, TopologicalSortNodeInfo>>(nodeCache);

            PostProcessor.evaluateFunctions(this, queryOptions, queryOutput, postProcessRef);

            this.nodeCache = postProcessRef.value;


            // add comparisons

            if (this.comparisonRunner == null) {
                // Created on first use and reused by later queries.
                this.comparisonRunner = new ComparisonQueryRunner(this.network, new RelevanceTreeInferenceFactory());
            }

            this.comparisonRunner.runComparisons(this.queryDistributions, queryOptions, baseEvidence);

        }
        finally {
            // Runs on every exit, including cache hits and exceptions, so the shared buffers start
            // empty next time.
            this.variableBuffer.clear();
            visitedNodes.clear();
            nodeBuffer.clear();

        }

    }

    /**
     * Walks the sorted queries from last to first. For each one still unanswered it collects its
     * node/time groups, propagates to find the relevant nodes and distributions, builds a clique
     * forest, and answers every unanswered query the forest covers. A query its own forest cannot
     * answer is deferred to variable elimination, and U takes its terms only from the first
     * forest.
     */
    private void computeQueries(List<Distribution> queries
        , QueryOptions queryOptions
        , Integer maxEvidenceTime
        , Evidence actualEvidence
        , boolean calcU
        , HashSet<Integer> computedSet
        , Ref<Double> uRef) throws InconsistentEvidenceException {

        // iterate over the queries in reverse order, and try to answer any others from the same propagation.

        if (calcU) {
            // U starts at zero only when requested, so the additions below never act on null.
            uRef.value = 0.0;
        }
        else {
            uRef.value = null;
        }

        // only the first propagation contributes to U
        boolean accumulateU = calcU;

        // A set, so duplicate distributions are answered once.
        HashSet<Distribution> unevaluatedSet = new HashSet<Distribution>(queries);

        List<Distribution> deferredQueries = new ArrayList<Distribution>();

        // Answered queries are gathered here and removed after the loop over the set, since
        // removing while iterating the HashSet would fail.
        DistributionList dst = new DistributionList(10); // for modifying collection during iteration

        for (int i = queries.size() - 1; i >= 0; i--) {

            // Stops early once earlier forests have answered everything.
            if (unevaluatedSet.size() == 0) {
                break;
            }

            final Distribution qd = queries.get(i);

            if (unevaluatedSet.contains(qd)) {

                visitedNodes.size = 0;
                visitedTimes.size = 0;
                // Copied into a final local because the callback below cannot read the changing
                // field value.
                final boolean cu = accumulateU;

                EvidenceScope.collectTimeGroups(qd.getSortedVariables(), new PairCallback(){
                    @Override
                    public void accept(Object p1, Object p2) {
                        final Node node = (Node)p1;
                        final Integer time = (Integer)p2;
                        visitedNodes.add(node);
                        visitedTimes.add(time);
                    }
                });

                Integer distributionMaxTime = EvidenceScope.maxDistributionTime(qd, queryOptions.getTerminalTime());

                // A fresh coverage set per query, marked dirty before it is filled.
                CellSet coverageBuffer = new CellSet(this.network.getNodes().size());

                coverageBuffer.dirty = true;

                Integer maxTime = EvidenceScope.maxTime(maxEvidenceTime, distributionMaxTime);

                final DistributionCollector collector = new DistributionCollector(actualEvidence, coverageBuffer, this.network.getNodes().size());

                this.propagator.propagate(this.visitedNodes.items, this.visitedTimes.items, this.visitedNodes.size, maxTime, this.evidence, false
                    , new TriConsumer() {
                        @Override
                        public void accept(Object p1, Object p2, Object p3) {
                            final Node vn = (Node)p1;
                            final Integer vt = (Integer)p2;
                            final Boolean covered = (Boolean)p3;

                            collector.addNode(vn, vt, covered);

                            // Covered pairs are recorded only while U is accumulating, and a pair
                            // seen twice throws rather than being counted again.
                            if (cu && covered) {
                                // track each covered node/time so it is only counted once
                                int key = vn.getIndex();

                                if (vt != null) {
                                    key += vt * network.getNodes().size();
                                }

                                boolean added = computedSet.add(key);

                                if (!added) {
                                    throw new IllegalStateException("Node already covered");
                                }

                            }
                        }
                    }
                    , false
                    , queryOptions.getTerminalTime(), queryOptions.getPropagation()
                );

                if (accumulateU) {
                    uRef.value +=  collector.getLogSum();
                }

                EvidenceScope.checkCancellation(queryOptions);

                Distribution[] subDistributions = new Distribution[collector.getDistributionCount()];

                collector.getDistributions(subDistributions);

                int subDistributionCount = subDistributions.length;

                // The forest is built from exactly the distributions the collector gathered during
                // this propagation.
                CliqueState cliqueState = propagate(this.network, actualEvidence, subDistributions, subDistributionCount, coverageBuffer, accumulateU, queryOptions.getPropagation());

                DistributionIndex comps = new DistributionIndex(this.network.getNodes().size(), cliqueState);

                // The forest's normalizer is added only for the first forest, matching the log sum
                // above.
                if (accumulateU) {
                    uRef.value += (cliqueState.normalizer);
                }

                dst.size = 0;

                // Later forests reuse evidence already counted, so they add nothing further to U.
                accumulateU = false;

                for (Distribution qi : unevaluatedSet) {

                    Distribution obtained;

                    // A query is answered when the index finds a distribution over its sorted
                    // variables; it is marginalized into the query's table and then normalized.
                    if ((obtained = comps.find(qi.getSortedVariables())) != null) {
                        qi.marginalize(obtained, queryOptions.getPropagation());
                        EvidenceScope.normalizeTable(qi.getTable(), queryOptions);
                        dst.add(qi);
                    }
                }

                for (int j = 0; j < dst.size; j++) {
                    unevaluatedSet.remove(dst.items[j]);
                    // Nulling the slot drops the reference so dst holds no answered query after
                    // this step.
                    dst.items[j] = null; // release
                }

                // The query that drove this forest is always removed here, so the set ends empty
                // unless something else leaves entries.
                if (unevaluatedSet.contains(qd)) {
                    deferredQueries.add(qd);
                    unevaluatedSet.remove(qd);
                }

            }

        }

        if (unevaluatedSet.size() > 0) {
            throw new IllegalStateException("Not all queries were computed.");
        }

        // for deferred use VarElim
        if (deferredQueries.size() > 0) {

            // Variable elimination is loaded with the deferred queries only, and its list is
            // cleared again afterwards.
            this.eliminationInference.getQueryDistributions().clear();

            for (Distribution qd2 : deferredQueries) {
                QueryDistribution qd = this.eliminationInference.getQueryDistributions().add(qd2);
                qd.setComparison(QueryComparison.NONE); // added queries always 'NONE'
            }

            EvidenceScope.copyQueryOptions(queryOptions, this.eliminationOptions, true);

            // Likelihood, conflict and inconsistency were handled by the caller, so the
            // elimination run skips them.
            this.eliminationOptions.setLogLikelihood(false); // calculated already
            this.eliminationOptions.setConflict(false);      // calculated already
            this.eliminationOptions.setInconsistentEvidenceMode(InconsistentEvidenceMode.QUERY_OPTIMIZED); // checked already

            this.eliminationInference.setEvidence(this.evidence);
            this.eliminationInference.setBaseEvidence(this.baseEvidence);

            this.eliminationInference.query(this.eliminationOptions, this.eliminationOutput);

            // Drops the cancellation copied from the caller's options so the reused options do not
            // keep it.
            this.eliminationOptions.setCancellation(null); // remove cancellation

            // clear the references to the deferred queries
            this.eliminationInference.getQueryDistributions().clear();
        }

    }


    /**
     * Indexes the distributions into node/time cells, triangulates them through a relevance tree
     * builder and returns the propagated clique forest. When ll is set, the normalizer becomes the
     * builder's log-likelihood plus the log normalizer of each root clique.
     */
    private static CliqueState propagate(Network network, Evidence evidence, Distribution[] distributions, final int distributionCount, CellSet coverTable, boolean ll, PropagationMethod method) {

        Quad<int[][],Map<Integer,Integer>,NodeList,IntegerList> quad = new Quad<int[][],Map<Integer,Integer>,NodeList,IntegerList>();

        EvidenceScope.indexDistributions(network, distributions, distributionCount, quad);

        int[][] cellIndexBuffer = quad.first;
        Map<Integer,Integer> distributionMap = quad.second;
        final NodeList nodeList = quad.third;
        final IntegerList timeList = quad.fourth;

        final int nodeNamedCount = nodeList.size;

        // State counts per indexed node, passed to the triangulator.
        int[] sizes = EvidenceScope.stateCounts(nodeNamedCount, nodeList.items);

        // Whether any distribution is a CLGaussian is passed on when computing node states.
        boolean hasGaussians = false;

        for (int i = 0; i < distributions.length; i++) {
            if (distributions[i] instanceof CLGaussian) {
                hasGaussians = true;
                break;
            }
        }

        Pair<CacheSlot[],int[]> targetsPair = new Pair<CacheSlot[],int[]>();

        EvidenceScope.computeNodeStates(nodeNamedCount, distributions, hasGaussians, network.getNodes().size(), distributionMap, evidence, targetsPair);

        CacheSlot[] targets = targetsPair.first;
        int[] newToOldLookup = targetsPair.second;

        RelevanceTreeBuilder ctx = new RelevanceTreeBuilder(network, new Executor() {
            // Maps a distribution id to its distribution for the builder.
            private Distribution[] captured = distributions;

            @Override
            public Object execute(Object p1) {
                final Integer id = (Integer)p1;
                return captured[id];
            }
        }, new PairCallback() {
            @Override
            public void accept(Object p1, Object p2) {
                final Integer i = (Integer)p1;
                final Pair<Node, Integer> output = (Pair<Node, Integer>)p2;
                final Node node = nodeList.items[i];
                final Integer time = timeList.items[i];
                output.first = node;
                output.second = time;
            }
        }, evidence, targets, coverTable, distributionMap, method);

        Triangulator.triangulate(cellIndexBuffer, nodeNamedCount, targets, newToOldLookup, sizes, ctx);

        CliqueState cliqueState = ctx.getForest();

        if (ll) {
            cliqueState.normalizer = ctx.getLogLikelihood();
        }

        if (ll) {

            // add the log normalizer of each root clique

            for (PropagationNode cb : cliqueState.nodes) {

                if (cb.parent == null) {

                    // Under MAX a root adds the log of its largest entry and under SUM the log of
                    // its total, so a root table [0.2, 0.5] adds log 0.5 or log 0.7.
                    if (method == PropagationMethod.MAX) {
                        Table tab = cb.distribution.getTable();
                        double L = tab.get(0);
                        for (int ti = 1; ti < tab.size(); ti++) {
                            L=                                    Math.max(L, tab.get(ti));
                        }
                        cliqueState.normalizer += Math.log(L);
                    }
                    else {
                        double L = cb.distribution.getTable().sum();
                        cliqueState.normalizer += Math.log(L);
                    }
                }
            }
        }

        // now we are finished populating everything. Collect
        cliqueState.propagate(method);

        return cliqueState;

    }


}
