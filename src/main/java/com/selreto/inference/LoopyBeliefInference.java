/*
 * Computes approximate posterior distributions over a discrete directed acyclic network by loopy
 * belief propagation, and supplies the factory that creates such engines, their options and their
 * outputs. A query first offers the request to a cache, a noisy-network handler and a decision
 * handler, and any of these may answer it whole. Otherwise it collects the enabled query
 * distributions, answers some directly from evidence, and sends those needing evidence retraction
 * to a lazily created nested engine. It then sizes the per-node, per-time message slots and
 * repeats message passes until the largest message change is within tolerance. Each remaining
 * query is filled from its host node's factor times all of that node's messages. The structure
 * built at construction, or after a rebuild is flagged, must exist before any query; the scratch
 * pools are emptied when each query ends.
 */
package com.selreto.inference;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.InvalidNetworkException;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.PropagationMethod;
import com.selreto.Table;
import com.selreto.TemporalType;
import com.selreto.TopologicalSort;
import com.selreto.TopologicalSortNodeInfo;
import com.selreto.VariableContext;
import com.selreto.VariableValueType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An approximate inference algorithm using loopy belief propagation.
 * <p>The network must be a directed acyclic graph (DAG).</p>
 * <p>Messages are passed between nodes until the largest change in any message is within the tolerance
 * given by <see cref="LoopyBeliefQueryOptions.Tolerance"/>.</p>
 */
public final class LoopyBeliefInference implements Inference
{

    private Network network;
    /** Held here, as the network holds its monitors only weakly. */
    private LoopyBeliefNetworkMonitor networkMonitor;
    /**
     * Offered each query before belief propagation; if it reports the query as handled, nothing
     * else runs.
     */
    private NoisyNetworkQuery noisyNetworkQuery;
    /**
     * Offered each query after the noisy-network handler, and with the same early return when it
     * handles the query.
     */
    private DecisionInference decisionInference;
    /**
     * Message slots indexed first by the node's position in the network's node list, then by time
     * slice. Non-temporal nodes use only slot 0, while temporal nodes grow one slot per slice up
     * to the terminal time of the current query.
     */
    private LoopyNodeMessages[][] nodeMessages;
    /**
     * Maps a node index to that node's position in the topological sort, so a larger value means
     * the node comes later. findDistributionNode uses it to pick the host node of a joint query.
     */
    private int[] topologicalOrder;

    /**
     * Enabled entries are gathered as queries in query; the same collection is passed to the
     * comparison runner at the end.
     */
    private QueryDistributionCollection queryDistributions;
    private QueryFunctionCollection queryFunctions;
    private Evidence evidence;
    private Evidence baseEvidence;
    private ComparisonQueryRunner comparisonRunner;

    /**
     * Consulted first in every query; when it answers, no rebuild, propagation or pool work
     * happens.
     */
    private InferenceCache inferenceCache = new InferenceCache(new LoopyBeliefInferenceFactory());

    /**
     * Created on first need and then reused by later queries, together with its options and
     * output, for query distributions whose evidence must be retracted.
     */
    private LoopyBeliefInference nestedInference;
    private LoopyBeliefQueryOptions nestedQueryOptions;
    private LoopyBeliefQueryOutput nestedQueryOutput;
    /**
     * Buffer sized to the network's variable count and refilled with the evidence variables on
     * each query; its size is set from the evidence count.
     */
    private VariableList2 evidenceState;

    /**
     * Scratch lists handed to the evidence-split helper; all four are cleared in the finally block
     * of query, so nothing carries over between queries.
     */
    private VariableContextList propagationPool = new VariableContextList(4);
    private VariableContextList discretePool = new VariableContextList(4);
    private VariableContextList continuousPool = new VariableContextList(4);
    private VariableContextList unobservedPool = new VariableContextList(4);
    /**
     * Passed by reference to the noisy, decision and function handlers, which may replace it.
     * buildStructure resets it to null so it is recomputed after a structural change.
     */
    private Map<Node, TopologicalSortNodeInfo> nodeInfoMap;
    /**
     * Set through markNeedsRebuild; query checks it and rebuilds the message slots and topological
     * order before propagating.
     */
    private boolean needsRebuild;
    /**
     * Set through markDistributionsChanged and cleared during query.
     */
    private boolean distributionsChanged;

    /**
     * Creates a loopy belief inference engine.
     * <p>{@link LoopyBeliefInference#getNetwork()} is set to <code>network</code>.</p>
     * @param network The network belonging to this inference engine.
     */
    public LoopyBeliefInference(Network network)
    {
        // Rejected before any field is set, so a failed construction leaves no half-built engine.
        if (network==null) throw new NullPointerException("network");

        this.network = network;
        this.evidence = new DefaultEvidence(network);
        this.networkMonitor = new LoopyBeliefNetworkMonitor(network,this);
        this.queryDistributions = new DefaultQueryDistributionCollection(network);
        this.queryFunctions = new DefaultQueryFunctionCollection(network);
        this.noisyNetworkQuery = new NoisyNetworkQuery(network,new LoopyBeliefInferenceFactory());
        this.decisionInference = new DecisionInference(network,new LoopyBeliefInferenceFactory());
        
        // Throws InvalidNetworkException for a cyclic network, so such a network can never own an
        // engine.
        buildStructure();
        distributionsChanged=false;
    }

    @Override
    public final Network getNetwork()
    {
        return this.network;
    }

    /**
     * Gets or sets evidence to use for subsequent calls to {@link LoopyBeliefInference#query}.
     * <p>If no evidence exists on a variable it is latent otherwise it is observed.</p>
     * <p>Setting this property does not also assign the value to {@link LoopyBeliefInference#getBaseEvidence()}.</p>
     */
    @Override
    public final Evidence getEvidence()
    {
        return this.evidence;
    }
    @Override
    public final void setEvidence(Evidence value)
    {
        // Null is refused, so getEvidence never returns null after construction.
        if (value==null) throw new NullPointerException();

        this.evidence = value;
    }


    /**
     * Gets or sets potential evidence that was used as the starting point to create the current value of <see cref="Evidence"/>.
     * <p>A call to one of the <see cref="Inference.query"/> overloads will leave the value of this property unchanged.</p>
     * <p>Setting this property does not also assign the value to {@link LoopyBeliefInference#getEvidence()}.</p>
     */
    @Override
    public final Evidence getBaseEvidence()
    {
        return this.baseEvidence;
    }
    @Override
    public final void setBaseEvidence(Evidence value)
    {
        // No null check here, unlike the evidence setter; base evidence starts out null and may be
        // set back to null.
        this.baseEvidence = value;
    }


    /**
     * Rebuilds every message slot from scratch, so all messages from earlier queries are lost. It
     * also recomputes the topological positions and resizes the evidence buffer to the current
     * variable count.
     */
    private void buildStructure()
    {
        // Propagation and the topological order both rely on acyclicity, so a cyclic network is
        // refused here.
        if (!this.network.isDag())
        {
            throw new InvalidNetworkException("Network is not a directed acyclic graph (DAG).");
        }

        int nodeCount = this.network.getNodes().size();
        this.nodeMessages = new LoopyNodeMessages[nodeCount][];
        for (int i=0;i<nodeCount;i++)
        {
            Node node = this.network.getNodes().get(i);
            // One slot per node to start with; temporal nodes get time 0 and other nodes get a
            // null time. Slots for later slices are added in query once the terminal time is
            // known.
            nodeMessages[i]=new LoopyNodeMessages[1];
            nodeMessages[i][0] = new LoopyNodeMessages(this.network.getNodes().get(i),node.getTemporalType()==TemporalType.TEMPORAL ? 0:null);
        }

        // The sort returns nodes in order, and the loop below inverts it. For example, with nodes
        // A, B and C at indexes 0, 1 and 2 and a sorted order of C, A, B, the array becomes [1, 2,
        // 0].
        Node[] order = TopologicalSort.sort(this.network);

        this.topologicalOrder = new int[nodeCount];
        for (int i=0;i<nodeCount;i++)
        {
            Node node = order[i];
            this.topologicalOrder[node.getIndex()] = i;
        }

        this.evidenceState = new VariableList2(network.getVariables().size());

        // Cleared so the handlers recompute node info against the rebuilt structure; the rebuild
        // flag is satisfied by this call.
        this.nodeInfoMap = null;
        this.needsRebuild = false;
    }

    /**
     * Only records the request; the rebuild happens at the start of the next query, so calling it
     * several times costs one rebuild.
     */
    final void markNeedsRebuild()
    {
        this.needsRebuild=true;
    }

    /**
     * Only sets the flag; it is read and cleared inside query.
     */
    final void markDistributionsChanged()
    {
        this.distributionsChanged=true;
    }

    /**
     * Gets or sets the list of distributions/comparisons to query once inference has been completed.
     */
    @Override
    public final QueryDistributionCollection getQueryDistributions()
    {
        return this.queryDistributions;
    }
    @Override
    public final void setQueryDistributions(QueryDistributionCollection value)
    {
        if (value==null) throw new NullPointerException();

        this.queryDistributions = value;
    }

    @Override
    public final QueryFunctionCollection getQueryFunctions()
    {
        return this.queryFunctions;        
    }
    @Override
    public final void setQueryFunctions(QueryFunctionCollection value)
    {
        if (value==null) throw new NullPointerException();

        this.queryFunctions=value;
    }


    /**
     * Performs inference.
     * <p>This method generally performs inference in the following order.</p>
     * <ol><li>Attach evidence to model <see cref="Evidence"/>.</li>
     * <li>Calculate updated posterior beliefs.</li>
     * <li>Update queries defined in <see cref="QueryDistributionCollection"/> and <see cref="QueryFunctionCollection"/>.</li></ol>
     * @param queryOptions Query options.
     * @param queryOutput Query output.
     * @throws InconsistentEvidenceException The evidence is inconsistent with the model or with other evidence.
     */
    @Override
    public final void query(QueryOptions queryOptions, QueryOutput queryOutput) throws InconsistentEvidenceException
    {
        // The finally block empties the scratch pools whether the query returns early, completes
        // or throws.
        try {

            // A true result means the cache produced the output, so all later steps are skipped.
            if (this.inferenceCache.queryWithSplit(this,queryOptions,queryOutput))
            {
                return;
            }

            if (this.needsRebuild)
            {
                // Runs before the handlers so they see slots and node info that match the current
                // network.
                buildStructure();
            }
            // CharRef lets the handler replace the node-info map; the possibly new map is copied
            // back into the field before the handled check.
            CharRef<Map<Node,TopologicalSortNodeInfo>> noisyRef = new CharRef<Map<Node,TopologicalSortNodeInfo>>(this.nodeInfoMap);
            boolean handled = this.noisyNetworkQuery.query(this,evidence,queryOptions,queryOutput,true,noisyRef);
            this.nodeInfoMap = noisyRef.value;
            if (handled)
            {
                return;
            }

            CharRef<Map<Node,TopologicalSortNodeInfo>> decisionRef = new CharRef<Map<Node,TopologicalSortNodeInfo>>(this.nodeInfoMap);
            handled = this.decisionInference.query(this,this.evidence,baseEvidence,queryOptions,queryOutput,true,decisionRef);
            this.nodeInfoMap = decisionRef.value;
            if (handled)
            {
                return;
            }

            Network.validateTrialSession();

            // Options are null-checked only after the cache and both handlers have had the query,
            // so those handlers may receive null.
            if (queryOptions==null) throw new NullPointerException("queryOptions");

            LoopyBeliefQueryOptions options = (queryOptions instanceof LoopyBeliefQueryOptions ? (LoopyBeliefQueryOptions)queryOptions:null);
            // Used when the options are not loopy-belief options. Iteration stops once the largest
            // message change is at most this value.
            double tolerance = 0.001;
            if (options!=null)
            {
                tolerance = options.getTolerance();
            }

            if (queryOutput==null) throw new NullPointerException("queryOutput");
            // Log likelihood and conflict are rejected before any propagation work starts.
            if (queryOptions.getLogLikelihood()) throw new UnsupportedOperationException("This algorithm does not currently support log likelihood calculations.");
            if (queryOptions.getConflict()) throw new UnsupportedOperationException("This algorithm does not currently support conflict calculations.");

            EvidenceScope.checkCancellation(queryOptions);

            if (this.distributionsChanged)
            {
                this.distributionsChanged=false;
            }

            // Checked a second time, after the handlers and the cancellation check, so a rebuild
            // requested during those calls is done before the message slots are used.
            if (this.needsRebuild)
            {
                buildStructure();
            }

            // Cleared before any results are written, so a query that throws later leaves no stale
            // values from a previous query.
            queryOutput.reset();

            evidence.getVariables(evidenceState.items);
            // The buffer is filled in place, and the evidence count marks how many entries are
            // valid.
            evidenceState.size = evidence.size();

            // Latest time slice carrying evidence, limited by the requested terminal time; null
            // when no evidence is temporal.
            Integer evidenceMaxTime = EvidenceScope.maxEvidenceTime(evidence,evidenceState.items,evidenceState.size,queryOptions.getTerminalTime());

            // Nested inference is created on demand
            List<Distribution> queries = new ArrayList<Distribution>();
            // Maps an original query distribution to the reduced distribution actually propagated.
            // After propagation the reduced result is copied back with the evidence.
            HashMap<Distribution,Distribution> singleNodeQueries = new HashMap<Distribution, Distribution>();
            Integer distributionMaxTime =null;

            boolean hasEvidenceRetraction = false;
            for (int i=0;i<queryDistributions.size();i++)
            {
                QueryDistribution qd;
                if ((qd = queryDistributions.get(i)).getIsEnabled())
                {
                    // Cleared for every enabled query, because this engine never fills it.
                    qd.setLogLikelihood(null);

                    if (qd.getQueryLogLikelihood())
                    {
                        throw new UnsupportedOperationException("This algorithm does not support query distribution log likelihoods");
                    }

                    EvidenceScope.checkQueryDistribution(qd.getDistribution(),evidence,queryOptions,false);

                    // Such queries are answered by the nested engine. The flag object lets the
                    // retraction helper update hasEvidenceRetraction across iterations.
                    if (EvidenceScope.needsEvidenceRetraction(qd.getDistribution(),queryOptions,evidence))
                    {
                        if (nestedInference == null)
                        {
                            nestedInference = new LoopyBeliefInference(network);

                            nestedQueryOptions = new LoopyBeliefQueryOptions();
                            nestedQueryOutput = new LoopyBeliefQueryOutput();
                        }

                        BooleanFlag hasEvidenceRetractionRef = new BooleanFlag();
                        hasEvidenceRetractionRef.flag=hasEvidenceRetraction;
                        EvidenceScope.runRetractedQuery(qd,queryOptions,nestedInference,nestedQueryOptions,nestedQueryOutput,evidence,nestedInference.getEvidence(),hasEvidenceRetractionRef);
                        hasEvidenceRetraction = hasEvidenceRetractionRef.flag;
                    }
                    else
                    {
                        // Either helper returning true means the distribution is already complete.
                        // Because of short-circuiting, the evidence fill is not attempted when the
                        // constant-one setter succeeds.
                        if (DistributionHelper.setConstantOne(qd.getDistribution()) || DistributionHelper.fillFromNodeEvidence(qd.getDistribution(),evidence,network,queryOptions.getPropagation()))
                        {
                            // nothing to query
                        }
                        else
                        {
                            Pair<Distribution,Boolean> prepResult = new Pair<Distribution,Boolean>();
                            // Splits the query into observed and unobserved parts; prepResult
                            // receives the reduced distribution and whether anything is left to
                            // compute.
                            boolean hasEvidenceNodes = DistributionHelper.computeEvidenceSplit(qd.getDistribution(),evidence,unobservedPool,discretePool,continuousPool,prepResult);
                            Distribution single = prepResult.first;
                            boolean nothingToCompute = prepResult.second;
                            // There are three outcomes: all observed variables with nothing left,
                            // filled straight from evidence; a reduced distribution that is queued
                            // and remembered for copy-back; or the original distribution queued as
                            // is.
                            if (hasEvidenceNodes)
                            {
                                if (nothingToCompute)
                                {
                                    DistributionHelper.setEvidenceState(qd.getDistribution(), evidence);
                                }
                                else
                                {
                                    singleNodeQueries.put(qd.getDistribution(),single);
                                    queries.add(single);
                                }
                            }
                            else
                            {
                                queries.add(qd.getDistribution());
                            }
                            // Extends the latest query time using the distribution just queued.
                            // The condition skips the case in which nothing was added, so the
                            // list's last entry belongs to this query.
                            if (!(hasEvidenceNodes && nothingToCompute)) distributionMaxTime = EvidenceScope.maxTime(distributionMaxTime,EvidenceScope.maxDistributionTime(queries.get(queries.size()-1),queryOptions.getTerminalTime()));
                        }
                    }
                }
            }


            // With no queued distributions, propagation is skipped and only checks, functions and
            // comparisons run.
            if (queries.size()>0)
            {

                // The later of the evidence and query times; when both are null there is one
                // slice, 0. For example, evidence at time 2 and a query at time 4 give slices 0
                // through 4.
                Integer terminalTime = EvidenceScope.maxTime(evidenceMaxTime,distributionMaxTime);
                if (terminalTime==null)
                {
                    terminalTime = 0;
                }

                for (int i=0;i<nodeMessages.length;i++)
                {
                    Node node = this.network.getNodes().get(i);

                    // Continuous variables are rejected only here, so a query answered entirely
                    // from evidence, or with no queries at all, passes a network that has them.
                    for (int j=0;j<node.getVariables().size();j++)
                    {
                        if (node.getVariables().get(j).getValueType()==VariableValueType.CONTINUOUS)
                        {
                            throw new UnsupportedOperationException("This algorithm does not currently support continuous nodes/variables.");
                        }
                    }
                                        
                    // Function nodes are skipped, so their slots are not refreshed for this query.
                    if (EvidenceScope.isFunctionNode(node,true))
                    {
                        // don't need functions
                        continue;
                    }

                    if (node.getTemporalType()!=TemporalType.TEMPORAL)
                    {
                        nodeMessages[i][0].updateMessages(evidence,terminalTime,queryOptions.getTerminalTime());
                    }
                    else
                    {
                        // Grows the slot array while keeping existing slots. For example, length 1
                        // and terminal time 3 give length 4, with slots 1 to 3 null until filled
                        // below; slots from an earlier, longer query are kept.
                        if (nodeMessages[i].length<(terminalTime+1))
                        {
                            LoopyNodeMessages[] temp = new LoopyNodeMessages[terminalTime+1];
                            System.arraycopy(nodeMessages[i],0,temp,0,nodeMessages[i].length);
                            nodeMessages[i]=temp;
                        }

                        for (int t=0;t<=terminalTime;t++)
                        {
                            LoopyNodeMessages nodeMessage = nodeMessages[i][t];
                            if (nodeMessage==null)
                            {
                                nodeMessage = new LoopyNodeMessages(node,t);
                                nodeMessages[i][t]=nodeMessage;
                            }
                            nodeMessage.updateMessages(evidence,terminalTime,queryOptions.getTerminalTime());
                        }
                    }
                }


                boolean converged = false;
                int iterations=0;
                // The cap grows with network size; for example, 5 nodes give 100 passes and 25
                // nodes give 250.
                int maximumIterations = Math.max(100,network.getNodes().size()*10);
                for (int it=0;it<maximumIterations;it++)
                {
                    Double maxDiff = runMessagePasses(queryOptions,terminalTime);
                    iterations++;

                    // A null difference never counts as converged; otherwise the first pass whose
                    // largest change is at most the tolerance ends the loop.
                    if (maxDiff!=null && maxDiff<=tolerance)
                    {
                        converged=true;
                        break;
                    }
                }

                LoopyBeliefQueryOutput output = (queryOutput instanceof LoopyBeliefQueryOutput ? (LoopyBeliefQueryOutput)queryOutput:null);
                if (output!=null)
                {
                    // Recorded before the convergence check, so the output shows the pass count
                    // even when the query then fails.
                    output.setIterations(iterations);
                }

                if (!converged)
                {
                    // Thrown after the cap is reached; the query distributions are then left
                    // unfilled for this query.
                    throw new ConvergenceException();
                }

                // Now re-propagate with the final messages and record distributions
                propagateDistributions(queries,queryOptions);

                for (Map.Entry<Distribution,Distribution> entry: singleNodeQueries.entrySet())
                {
                    // Expands each reduced result back into its original distribution, putting the
                    // evidence back in.
                    DistributionHelper.copyWithEvidence(entry.getKey(),entry.getValue(),evidence);
                }

            }

            InferenceCache.checkConsistency(queryOptions,queryOutput);

            // Functions are evaluated after distributions are filled; the node-info map is again
            // passed by reference and written back.
            CharRef<Map<Node,TopologicalSortNodeInfo>> postProcessRef = new CharRef<Map<Node,TopologicalSortNodeInfo>>(this.nodeInfoMap);
            PostProcessor.evaluateFunctions(this,queryOptions,queryOutput,postProcessRef);
            this.nodeInfoMap = postProcessRef.value;

            if (comparisonRunner==null)
            {
                // Created on first use and kept for later queries.
                comparisonRunner = new ComparisonQueryRunner(network,new LoopyBeliefInferenceFactory());
            }
            comparisonRunner.runComparisons(this.queryDistributions,queryOptions,baseEvidence);

    } finally {
            this.propagationPool.clear();
            this.discretePool.clear();
            this.continuousPool.clear();
            this.unobservedPool.clear();
        }
}

    /**
     * For each query, finds the one node and time slice whose factor covers its variables,
     * multiplies that factor by all incoming and outgoing messages to get the belief, then
     * marginalizes onto the query and normalizes it.
     */
    private void propagateDistributions(List<Distribution> queries, QueryOptions options) throws InconsistentEvidenceException
    {

        for (int i=0;i<queries.size();i++)
        {
            Distribution query = queries.get(i);
            // A query with no variables has no host node, so it is refused before the node search.
            if (query.getSortedVariables().size()==0)
            {
                throw new IllegalStateException();
            }

            Pair<Node,Integer> nodeTimePair = new Pair<Node,Integer>();
            findDistributionNode(query,nodeTimePair);
            Node node = nodeTimePair.first;
            Integer time = nodeTimePair.second;
            // A null time means a non-temporal node, which keeps its messages in slot 0.
            LoopyNodeMessages nodeMessage = this.nodeMessages[node.getIndex()][time==null ? 0:time];            

            Distribution[] incoming = nodeMessage.incomingDistributions;
            Distribution potential = nodeMessage.distribution;
            List<VariableContext> contReduced = null;
            // The holder carries the running product and the list of continuous variables to drop
            // through each multiplyInto call, which may replace either one.
            MessageHolder messageHolder = new MessageHolder();
            for (int j=0;j<incoming.length;j++)
            {
                messageHolder.distribution=potential;
                messageHolder.list=contReduced;
                multiplyInto(incoming[j],options.getPropagation(),messageHolder);                
                potential = messageHolder.distribution;
                contReduced = messageHolder.list;
            }

            // Messages to children are included too, so the result is the full belief rather than
            // only the parents' part.
            Distribution[] outgoing = nodeMessage.outgoingDistributions;
            for (int j=0;j<outgoing.length;j++)
            {
                messageHolder.distribution=potential;
                messageHolder.list=contReduced;
                multiplyInto(outgoing[j],options.getPropagation(),messageHolder);                
                potential = messageHolder.distribution;
                contReduced = messageHolder.list;
            }

            query.marginalize(potential,options.getPropagation());
            EvidenceScope.normalizeTable(query.getTable(),options);           
        }
    }

    /**
     * Picks the node, and its time slice, whose factor must hold every query variable. A later
     * time wins first, then a later topological position; every other variable must reach the
     * chosen node by a link with a matching time offset.
     */
    private void findDistributionNode(Distribution distribution, Pair<Node,Integer> pair)
    {
        Node node = null;
        Integer time = null;

        // The finally block writes the node and time into the pair on every exit, including the
        // early single-variable return and a thrown exception.
        try {
        // With one variable, its own node and time are the answer, and no link check is needed.
        if (distribution.getSortedVariables().size()==1)
        {
            VariableContext vc = distribution.getSortedVariables().get(0);
            node=vc.getVariable().getNode();
            time=vc.getTime();
            return;
        }

        node = null;
        time = null;

        for (int i=0;i<distribution.getSortedVariables().size();i++)
        {
            VariableContext vc = distribution.getSortedVariables().get(i);
            Node varNode = vc.getVariable().getNode();
            if (node==null)
            {
                node=varNode;
                time = vc.getTime();
            }
            else if (node == varNode)
            {
                if (vc.getTime()!=null)
                {
                    if (time==null)
                    {
                        time = vc.getTime();
                    }
                    else if (vc.getTime()>time)
                    {
                        time = vc.getTime();
                    }
                }
            }
            else if (vc.getTime()!=null && (time==null || vc.getTime()>time))
            {
                node=varNode;
                time = vc.getTime();
            }
            else if (topologicalOrder[varNode.getIndex()] > topologicalOrder[node.getIndex()])
            {
                node = varNode;
                time = vc.getTime();
            }
        }

        for (int i=0;i<distribution.getSortedVariables().size();i++)
        {
            VariableContext vc = distribution.getSortedVariables().get(i);
            Node node2 = vc.getVariable().getNode();
            // Variables at the chosen node and time need no link; all others must be parents with
            // a matching time offset.
            if (node2!=node || (vc.getTime()==null ? time!=null:!vc.getTime().equals(time)))
            {
                // The offset is the time gap back to the parent. For example, host X at time 3 and
                // variable Y at time 2 require a link from Y to X with temporal order 1; an
                // untimed variable requires offset 0.
                int offset = vc.getTime()!=null ? (time-vc.getTime()):0;
                Link link = node.getNetwork().getLinks().find(node2,node,offset);
                if (link==null) throw new UnsupportedOperationException("This algorithm does not support joint queries that span multiple node distributions.");
            }
        }
        } finally {
            pair.first=node;
            pair.second=time;
        }
    }

    /**
     * Runs one sweep over every node and slice. New messages are computed from the previous pass's
     * message arrays and written only to the caches; after the sweep each cache is compared with
     * the old message and copied over it. The return value is the largest change found, 0.0 when
     * no message exists.
     */
    private Double runMessagePasses(QueryOptions options, int terminalTime)
    {

        int nodeCount = this.network.getNodes().size();

        // Pass messages for each node and time
        for (int i=0;i<nodeCount;i++)
        {
            Node node = this.network.getNodes().get(i);

            for (int t=0;t<=terminalTime;t++)
            {
                // Non-temporal nodes map every slice to slot 0, so the same slot is processed once
                // per slice in each pass.
                LoopyNodeMessages nodeMessage = nodeMessages[i][node.getTemporalType()==TemporalType.TEMPORAL ? t:0];
                Distribution[] incomingMessages = nodeMessage.incomingDistributions;
                Distribution[] outgoingMessages = nodeMessage.outgoingDistributions;

                // Messages back to parents are only needed when the node has parents.
                if (node.getLinksIn().size()>0)
                {
                    // Starts from the node's factor times every message from its children.
                    Distribution potential = nodeMessage.distribution;
                    List<VariableContext> contReduced = null;
                    MessageHolder messageHolder = new MessageHolder();
                    for (int j=0;j<outgoingMessages.length;j++)
                    {
                        messageHolder.distribution=potential;
                        messageHolder.list=contReduced;
                        multiplyInto(outgoingMessages[j],options.getPropagation(),messageHolder);                
                        potential = messageHolder.distribution;
                        contReduced = messageHolder.list;
                    }

                    // The incoming message arrays are indexed in the same order as getLinksIn, so
                    // j selects both the link and its message.
                    for (int j=0;j<incomingMessages.length;j++)
                    {
                        Link link = node.getLinksIn().get(j);
                        Node fromNode = link.getFrom();


                        final Integer fromTime;
                        // Terminal nodes read temporal parents at the requested terminal time;
                        // other nodes look back by the link's temporal order. For example, slice 3
                        // with order 1 reads the parent at slice 2.
                        if (node.getTemporalType()==TemporalType.TERMINAL)
                        {
                            // Terminal nodes take messages from temporal parents at the terminal time
                            fromTime=fromNode.getTemporalType()!=TemporalType.TEMPORAL ? null:options.getTerminalTime();
                        }
                        else
                        {
                            // This is not a terminal node
                            fromTime=fromNode.getTemporalType()!=TemporalType.TEMPORAL ? null:(t - link.getTemporalOrder());
                        }

                        // A parent time before slice 0 does not exist. For example, slice 0 with
                        // order 1 gives -1 and the link is skipped.
                        if (fromTime!=null && fromTime<0)
                        {
                            continue;
                        }
                        // An initial parent feeds a temporal child only in its first slice.
                        if (fromNode.getTemporalType()==TemporalType.INITIAL && node.getTemporalType()==TemporalType.TEMPORAL && t!=0)
                        {
                            continue;
                        }

                        Distribution change = potential;

                        // With several parents the shared product is copied, so excluding one
                        // parent's message does not alter it for the next parent. With one parent
                        // the loop below multiplies nothing, so no copy is made.
                        if (node.getLinksIn().size()>1)
                        {
                            change=change.copy();
                        }

                        // find contribution from other links in
                        MessageHolder messageHolder2 = new MessageHolder();
                        for (int k=0;k<incomingMessages.length;k++)
                        {
                            if (j!=k)
                            {                                
                                messageHolder2.distribution=change;
                                messageHolder2.list=contReduced;
                                multiplyInto(incomingMessages[k],options.getPropagation(),messageHolder2);
                                change = messageHolder2.distribution;
                                contReduced = messageHolder2.list;
                            }
                        }


                        // set link message
                        LoopyNodeMessages message = nodeMessages[fromNode.getIndex()][fromTime==null ? 0:fromTime];
                        int index = message.outgoingLinkIndex.get(new NodeTimeKey(node,link.getTemporalOrder()));
                        // The cache is created on first use as a copy of the current message, so
                        // marginalizing into it leaves the previous pass's value intact for the
                        // difference check.
                        if (message.outgoingCache[index]==null)
                        {
                            Distribution msg = message.outgoingDistributions[index];
                            message.outgoingCache[index]=msg.copy();
                        }

                        // marginalise out other variables
                        Distribution msgBack = message.outgoingCache[index];

                        // A conditional Gaussian with a continuous tail replaces the cached
                        // message directly instead of being marginalized onto it.
                        if (change instanceof CLGaussian && ((CLGaussian)change).getSortedContinuousTail().size()>0)
                        {
                            // conditional Gaussian with a continuous tail is stored as is
                            message.outgoingCache[index]=change;
                        }
                        else
                        {
                            msgBack.marginalize(change,options.getPropagation());
                        }
                        if (!msgBack.isReadOnly())
                        {                                                                        
                            Pair<Double,Double> normalizePair = new Pair<Double,Double>();
                            EvidenceScope.normalizeDistribution(msgBack, normalizePair);
                            double sum = normalizePair.first;
                            double maxPower = normalizePair.second;
                        }
                    }
                }

                // Messages to children are only needed when the node has children.
                if (node.getLinksOut().size()>0)
                {
                    // Starts from the node's factor times every message from its parents.
                    Distribution potential = nodeMessage.distribution;

                    List<VariableContext> contReduced = null;
                    MessageHolder messageHolder = new MessageHolder();
                    for (int j=0;j<incomingMessages.length;j++)
                    {
                        Link link = node.getLinksIn().get(j);
                        Node fromNode = link.getFrom();

                        messageHolder.distribution=potential;
                        messageHolder.list=contReduced;
                        multiplyInto(incomingMessages[j],options.getPropagation(),messageHolder);
                        potential = messageHolder.distribution;
                        contReduced = messageHolder.list;
                    }

                    // With parents, the product is marginalized onto the node's own distribution.
                    // A root node instead uses the product directly as its distribution.
                    if (node.getLinksIn().size()>0)
                    {
                        // combine current posterior with messages from parents
                        nodeMessage.nodeDistribution.marginalize(potential,options.getPropagation());
                    } else {
                        nodeMessage.nodeDistribution=potential;
                    }

                    // send message to each child
                    for (int j=0;j<outgoingMessages.length;j++)
                    {
                        Link link = node.getLinksOut().get(j);
                        Node toNode = link.getTo();

                        // Child slices after the terminal time are not modeled. For example, slice
                        // 4 with order 1 at terminal time 4 would target slice 5, so that link is
                        // skipped.
                        final Integer toTime =(toNode.getTemporalType()!=TemporalType.TEMPORAL ? null:(t+link.getTemporalOrder()));
                        if (toTime!=null && toTime > terminalTime)
                        {
                            continue;
                        }

                        Distribution outgoing = nodeMessage.nodeDistribution;
                        // With several children the distribution is copied for each link, so
                        // multiplying in the other children's messages does not change the shared
                        // one.
                        if (node.getLinksOut().size()>1)
                        {
                            // create message per link
                            outgoing=outgoing.copy();
                        }

                        // find contribution from other links out
                        MessageHolder messageHolder2 = new MessageHolder();
                        // Each child receives the node's distribution times the messages from all
                        // other children, but not its own message.
                        for (int k=0;k<outgoingMessages.length;k++)
                        {
                            if (j!=k)
                            {
                                messageHolder2.distribution=outgoing;
                                messageHolder2.list=contReduced;
                                multiplyInto(outgoingMessages[k],options.getPropagation(),messageHolder2);
                                outgoing = messageHolder2.distribution;
                                contReduced = messageHolder2.list;
                            }
                        }


                        if (!outgoing.isReadOnly())
                        {                            
                            Pair<Double,Double> normalizePair = new Pair<Double,Double>();
                            EvidenceScope.normalizeDistribution(outgoing.getTable(), normalizePair);
                            double sum = normalizePair.first;
                            double maxPower = normalizePair.second;
                        }

                        // Send to child
                        LoopyNodeMessages message = nodeMessages[toNode.getIndex()][toTime==null ? 0:toTime];
                        int index = message.incomingLinkIndex.get(new NodeTimeKey(node,link.getTemporalOrder()));
                        message.incomingCache[index]=outgoing;
                    }
                }
            }
        }


        // Calculate max diff between cached messages
        Double maxDiff = 0.0;
        for (int i=0;i<nodeCount;i++)
        {
            for (int t=0;t<=terminalTime;t++)
            {
                // Non-temporal nodes stop after slot 0 through the break below, so t only moves
                // past 0 for temporal nodes.
                LoopyNodeMessages nodeMessage = nodeMessages[i][t];
                Distribution[] outgoingMessages = nodeMessage.outgoingDistributions;
                Distribution[] outgoingCaches = nodeMessage.outgoingCache;
                for (int j=0;j<outgoingMessages.length;j++)
                {
                    Distribution msg;
                    // An empty message slot adds nothing to the difference and is not refreshed
                    // from the cache.
                    if ((msg = outgoingMessages[j])!=null)
                    {
                        Distribution cache = outgoingCaches[j];
                        maxDiff = maxDifference(msg,cache,0, maxDiff);
                        // A copy is stored, so the cache can be changed in place in the next pass
                        // without changing the message it is compared with. maxDifference refuses
                        // identical objects.
                        outgoingMessages[j]=outgoingCaches[j].copy();
                    }
                }

                Distribution[] incomingMessages = nodeMessage.incomingDistributions;
                Distribution[] incomingCaches = nodeMessage.incomingCache;
                for (int j=0;j<incomingMessages.length;j++)
                {
                    Distribution msg;
                    if ((msg = incomingMessages[j])!=null)
                    {
                        Distribution cache = incomingCaches[j];
                        maxDiff = maxDifference(msg,cache,0,maxDiff);
                        incomingMessages[j]=incomingCaches[j].copy();
                    }
                }

                if (nodeMessage.getNode().getTemporalType()!=TemporalType.TEMPORAL)
                {
                    // no need to copy - non-temporal
                    break;
                }
            }
        }

        return maxDiff;

    }

    /**
     * Multiplies one message into the running product held in the holder. It drops continuous
     * variables once their tails are resolved and normalizes the result. A null message leaves
     * both the product and the list unchanged.
     */
    private static void multiplyInto(Distribution message, PropagationMethod propagation, MessageHolder messageHolder)
    {
        Distribution distribution = messageHolder.distribution;
        List<VariableContext> contReduced = messageHolder.list;

        if (message==null)
        {
            messageHolder.distribution=distribution;
            messageHolder.list=contReduced;
            return;
        }
        try {
            // A writable distribution receiving a table is multiplied in place; otherwise multiply
            // returns the product, which replaces the distribution in the holder.
            if (!distribution.isReadOnly() && message instanceof Table)
            {
                Table table = distribution.getTable();
                table.multiplyInPlace(message.getTable());
            } else {
                distribution=distribution.multiply(message);
            }
            CLGaussian reduced = (distribution instanceof CLGaussian ? (CLGaussian)distribution:null);

            // Accumulate tail
            CLGaussian cont = (message instanceof CLGaussian ? (CLGaussian)message:null);
            // The head variables of a message with a continuous tail are remembered, so they can
            // be summed out once the product has no tail left.
            if (cont != null && cont.getSortedContinuousTail().size()>0)
            {
                if (contReduced==null)
                {
                    contReduced=new ArrayList<VariableContext>();
                }
                contReduced.addAll(cont.getSortedContinuousHead());
            }

            // Marginalize tail
            if (reduced != null && reduced.getSortedContinuousTail().size()==0 && contReduced!=null && contReduced.size()>0)
            {
                distribution=marginalizeOutTail(reduced,contReduced,propagation);
            }

            // Normalize distribution
            Pair<Double,Double> normalizePair = new Pair<Double,Double>();
            // Every product is normalized after each multiplication, keeping table values in range
            // across many passes.
            EvidenceScope.normalizeDistribution(distribution.getTable(),normalizePair);
            double sum = normalizePair.first;
            double maxPower = normalizePair.second;

        } finally {
            // Written in finally, so the caller sees the latest product and list even if a step
            // throws.
            messageHolder.distribution=distribution;
            messageHolder.list=contReduced;
        }
    }

    /**
     * Builds a new Gaussian over the variables of reduced whose variable is not in the list, then
     * marginalizes reduced onto it. Matching compares variables only, not their times, so X at
     * time 0 in the list also removes X at time 1.
     */
    private static Distribution marginalizeOutTail(CLGaussian reduced, List<VariableContext> marginalizedOut, PropagationMethod propagation)
    {
        List<VariableContext> keepConts = new ArrayList<VariableContext>();
        for (int i=0;i<reduced.getSortedVariables().size();i++)
        {
            VariableContext v = reduced.getSortedVariables().get(i);
            boolean keep = true;

            // find if present in the head
            for (VariableContext vc : marginalizedOut)
            {
                if (vc.getVariable()==v.getVariable())
                {
                    keep = false;
                    break;
                }
            }

            if (keep)
            {
                keepConts.add(v);
            }
        }

        CLGaussian marginalized = new CLGaussian(keepConts);
        marginalized.marginalize(reduced,propagation);
        return marginalized;
    }

    /**
     * Folds the difference between an older and a newer message into the running maximum. A null
     * older message leaves the maximum unchanged, and a null maximum is replaced by the first
     * difference.
     */
    private static Double maxDifference(Distribution distribution1, Distribution distribution2, double requireZero, Double maxDiff)
    {
        // distribution1 should be older
        if (distribution2==null)
        {
            // A missing new message or the same object on both sides is refused; the copies made
            // in runMessagePasses keep the two objects apart.
            throw new IllegalStateException();
        }
        if (distribution1!=null && distribution1==distribution2)
        {
            throw new IllegalStateException();
        }

        if (requireZero==0)
        {
            if (distribution1!=null)
            {
                double diff = EvidenceScope.maxDifference(distribution1,distribution2);
                if (maxDiff!=null)
                {
                    maxDiff = Math.max(maxDiff,diff);
                }
                else
                {
                    maxDiff = diff;
                }
            }
        }
        else
        {
            // Only a zero requireZero is supported; any other value is refused.
            throw new UnsupportedOperationException();
        }

        return maxDiff;
    }

}
