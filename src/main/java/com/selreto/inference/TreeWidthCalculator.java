/*
 * Estimates the cost of a tree query by listening to an elimination run. Each onQuery step merges
 * the variable contexts involved in that step and prices them. The largest price is kept in
 * maxCost. Contexts come from the distributions listed by state.getFifth() and from earlier steps
 * listed by state.getFourth(). Those earlier steps are positions in contextsByStep, so steps must
 * be reported in elimination order. When the cache is being updated, a step stores only the
 * contexts of the nodes it yields. Otherwise it stores everything it merged.
 */
package com.selreto.inference;

import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableContextCollection;
import com.selreto.VariableValueType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class TreeWidthCalculator implements EliminationListener
{
    private Network network;
    private TreeQueryOptions options;

    public TreeWidthCalculator(Network network, TreeQueryOptions options, Distribution[] distributions,
                               CellSet cache, Node[] nodes, Integer[] nodeTimes, int nodeCount,
                               Evidence evidence, CacheSlot[] cacheSlots, Map<Integer,Integer> indexMap)
    {
        this.network = network;
        this.options = options;
        this.distributions = distributions;
        this.cache = cache;
        this.nodes = nodes;
        this.nodeTimes = nodeTimes;
        this.evidence = evidence;
        this.cacheSlots = cacheSlots;
        this.indexMap = indexMap;
    }

    private Distribution[] distributions;
    /**
     * Holds one map per onQuery call, appended in call order and keyed by variable-time index.
     */
    private List<Map<Integer,VariableContext>> contextsByStep = new ArrayList<Map<Integer,VariableContext>>();
    private double maxCost = 0.0;
    private CellSet cache;
    private Node[] nodes;
    private Integer[] nodeTimes;
    private Evidence evidence;
    private CacheSlot[] cacheSlots;
    private Map<Integer,Integer> indexMap;

    @Override
    public final void onQuery(IterationState state, boolean updateCache, Callback<Integer> markDelayed)
    {
        EvidenceScope.checkCancellation(options);

        // Contexts are keyed by EvidenceScope.timeIndex, so each variable appears once for each
        // time; addContext decides which copy stays.
        Map<Integer,VariableContext> dict = new HashMap<Integer,VariableContext>();
        for (int i = 0; i < state.getFifth().size(); i++)
        {
            for (VariableContext vc2 : distributions[state.getFifth().get(i)].getSortedVariables())
            {
                addContext(dict, vc2, network);
            }
        }

        for (int i = 0; i < state.getFourth().size(); i++)
        {
            Map<Integer,VariableContext> dict2 = contextsByStep.get(state.getFourth().get(i));
            for (VariableContext vc2 : dict2.values())
            {
                addContext(dict, vc2, network);
            }
        }

        Collection<VariableContext> c = dict.values();
        Map<Integer,VariableContext> nextDict = dict;

        TreeWidthCalculator.addContinuousHeads(markDelayed, dict, evidence, network, cacheSlots, indexMap);

        // Cost is always taken over the full merged set, even when a smaller set is stored for
        // later steps.
        double cost = TreeWidthCalculator.estimateCost(c);

        if (updateCache && state.getThird().size() > 0)
        {
            nextDict = buildContexts(state, dict);
        }

        // Appended on every call, so positions in contextsByStep stay equal to step numbers.
        contextsByStep.add(nextDict);

        maxCost = Math.max(maxCost, cost);
    }

    /**
     * Multiplies the state counts of the discrete variables. For c continuous variables it adds
     * result*(2c + (c*c - c)/2), then subtracts one from the discrete product. For example,
     * discrete variables with 3 and 4 states plus one continuous variable give 12, then 12*2 = 24,
     * so 11 + 24 = 35. An empty set costs 0.
     */
    private static double estimateCost(Iterable<VariableContext> vcs)
    {
        double result = 1.0;
        double continuous = 0L;

        for (VariableContext vc : vcs)
        {
            Variable v = vc.getVariable();
            if (v.getValueType() == VariableValueType.DISCRETE)
            {
                int len = v.getStates().size();

                // Zero states would zero the whole product, so the query is refused and the
                // variable is named.
                if (len == 0)
                    throw new UnsupportedOperationException(String.format("Tree query cannot be run because variable [%s] has zero states.",
                        v.getName()));

                result *= len;
            }
            else
            {
                continuous++;
            }
        }

        double continuousCost = 0.0;
        if (continuous > 0)
        {
            continuousCost = result * (continuous * 2 + ((continuous * continuous) - continuous) / 2);
        }

        result--;

        return result + continuousCost;
    }

    /**
     * Acts only when global evidence exists and the set holds at least one continuous head and no
     * continuous tail. In that case each continuous head is passed, with its time, to
     * EvidenceScope.markDelayed. Mixed heads and tails, or no continuous variables, mark nothing.
     */
    private static void addContinuousHeads(Callback<Integer> markDelayed, Map<Integer,VariableContext> contextsByIndex,
                                           Evidence evidenceGlobal, Network originalRootNetwork,
                                           CacheSlot[] cacheSlots, Map<Integer,Integer> indexMap)
    {
        if (evidenceGlobal.size() > 0)
        {
            int heads = 0;
            int tails = 0;
            for (VariableContext vc : contextsByIndex.values())
            {
                if (vc.getVariable().getValueType() == VariableValueType.CONTINUOUS)
                {
                    if (vc.isHead())
                        heads++;
                    else
                        tails++;
                }
            }

            if (tails == 0 && heads > 0)
            {
                for (VariableContext vc : contextsByIndex.values())
                {
                    if (vc.getVariable().getValueType() == VariableValueType.CONTINUOUS)
                    {
                        if (vc.isHead())
                        {
                            EvidenceScope.markDelayed(markDelayed, vc.getVariable(), vc.getTime(), originalRootNetwork,
                                cacheSlots, indexMap);
                        }
                        else
                            throw new IllegalStateException();
                    }
                }
            }
        }
    }

    /**
     * For each node index in state.getThird(), keeps those of the node's variables that its cached
     * distribution contains at the node's time. Each kept variable gets a new context whose
     * head/tail comes from cvs. Every such variable must already be in cvs for that time, because
     * its head/tail is read from there.
     */
    private Map<Integer,VariableContext> buildContexts(IterationState state, Map<Integer,VariableContext> cvs)
    {
        Map<Integer,VariableContext> result = new HashMap<Integer,VariableContext>();
        for (int i = 0; i < state.getThird().size(); i++)
        {
            int io = state.getThird().get(i);

            // A null nodes array means nodes are taken from the network's node list by index.
            Node node = nodes == null ? network.getNodes().get(io) : nodes[io];
            Integer time = nodeTimes[io];

            int key = EvidenceScope.nodeTimeIndex(node, time, network.getNodes().size());

            VariableContextCollection allNodeVariables;
            // Time null or 0 reads the distribution from the slot array at key; other times read
            // it from the keyed map.
            if (time == null || time == 0)
                allNodeVariables = cache.slots[key].distribution.getSortedVariables();
            else
                allNodeVariables = cache.entriesByKey.get(key).distribution.getSortedVariables();

            for (Variable v : node.getVariables())
            {
                key = EvidenceScope.timeIndex(v, time, network.getVariables().size());

                VariableContext vc = cvs.get(key);

                VariableContext vcNew = new VariableContext(v, time, vc.getHeadTail());

                if (allNodeVariables.contains(v, time))
                {
                    result.put(key, vcNew);
                }
            }
        }

        return result;
    }

    /**
     * Keeps one context per variable-time: a head replaces a tail, a tail that arrives after a
     * head is dropped, and two heads for the same key throw. For example, a tail followed by a
     * head leaves the head.
     */
    private static void addContext(Map<Integer,VariableContext> vcs, VariableContext vc, Network originalRootNetwork)
    {
        int io = EvidenceScope.timeIndex(vc.getVariable(), vc.getTime(), originalRootNetwork.getVariables().size());

        VariableContext other;

        if ((other = vcs.get(io)) != null)
        {
            if (other.getHeadTail() != HeadTail.HEAD)
            {
                if (vc.getHeadTail() == HeadTail.HEAD)
                    // Use the head version.
                    vcs.put(io, vc);
            }
            else
            {
                if (vc.getHeadTail() == HeadTail.HEAD)
                    throw new IllegalStateException();
            }
        }
        else
        {
            vcs.put(io, vc);
        }
    }

    /**
     * The value is final only after the last elimination step has been reported. It is 0.0 if no
     * step was reported.
     */
    public final double getMaxCost()
    {
        return maxCost;
    }

    @Override
    public final void onIndex(int value)
    {
        // A clique that no elimination step used needs no new table, so it adds no cost.
    }
}
