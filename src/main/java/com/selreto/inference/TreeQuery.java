package com.selreto.inference;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NoisyType;
import com.selreto.Variable;

import java.util.HashSet;
import java.util.Map;

/**
 * Calculation of the treewidth associated with a query. Treewidth is one measure of how difficult the query is to perform.
 * The Treewidth is determined by how the query nodes and/or evidence interacts with the rest of the network and graph
 * triangulation algorithm. In order for the join tree algorithm to perform correct propagation (and therefore
 * inference) after the network has been triangulated the triangulated graph must be decomposed into a join tree.
 * It is the maximum clique size in the join tree that determines the effective treewidth.
 * > [!NOTE]
 * > Not currently supported if any nodes in the network have noisy types.
 */
public final class TreeQuery {
    private TreeQuery() {
    }

    /**
     * Calculation of the treewidth associated with the query described by {@code queryDistributions}.
     *
     * @param network         the network used by the query.
     * @param queryDistributions  the prior or conditional queryDistributions used by the query.
     * @param rawEvidence       the evidence to use in the query.
     * @param queryOptions    the options to use.
     * @return the output for the query.
     */
    public static TreeQueryOutput query(final Network network, final QueryDistributionCollection queryDistributions, Evidence rawEvidence, final TreeQueryOptions queryOptions) {
        if (network == null) {
            throw new NullPointerException("network");
        }

        if (queryDistributions == null) {
            throw new NullPointerException("queryDistributions");
        }

        if (rawEvidence == null) {
            throw new NullPointerException("evidence");
        }

        if (queryOptions == null) {
            throw new NullPointerException("queryOptions");
        }

        InconsistentEvidenceMode inconsistentEvidenceMode = queryOptions.getInconsistentEvidenceMode();
        switch (inconsistentEvidenceMode) {

            case QUERY_OPTIMIZED:
                break;
            case ALL_EVIDENCE:
                throw new UnsupportedOperationException(InconsistentEvidenceMode.ALL_EVIDENCE + " not supported for this algorithm");
            default:
                throw new UnsupportedOperationException();
        }

        for (Node node : network.getNodes()) {
            if (node.getDistributionOptions().getNoisyType() != NoisyType.NONE) {
                throw new UnsupportedOperationException("Tree query not currently supported for noisy nodes.");
            }
        }

        Evidence evidence = rawEvidence;

        // process implied evidence
        if (evidence != null && queryOptions.getIsImpliedEvidenceEnabled()) {
            DefaultEvidence impliedEvidence = new DefaultEvidence(network);
            Variable[] evidenceVariables = new Variable[evidence.size()];
            evidence.getVariables(evidenceVariables);
            Ref<Boolean> inconsistent = new Ref<Boolean>();
            evidence = EvidenceScope.propagateEvidence(network, evidence, impliedEvidence, inconsistent, evidenceVariables, evidenceVariables.length);
        }

        // CPTs to collate
        CellSet cellSet = new CellSet(network.getNodes().size());

        final DistributionCollector collector = new DistributionCollector(evidence, cellSet, network.getNodes().size());

        MessagePropagator p = new MessagePropagator(network.getNodes().size());

        final NodeList timeNodes = new NodeList(0);

        final IntegerList times = new IntegerList(0);

        // node/time combinations already visited
        final HashSet<Integer> nodeTimeIndices = new HashSet<Integer>();

        Integer evidenceTime = rawEvidence.getMaxTime();

        Integer maxTime = EvidenceScope.maxTime(evidenceTime, queryOptions.getTerminalTime());

        final IntegerHolder mt = new IntegerHolder();
        mt.value = maxTime;

        for (QueryDistribution queryDistribution : queryDistributions) {

            if (!queryDistribution.getIsEnabled()) {
                continue;
            }

            Distribution distribution = queryDistribution.getDistribution();

            EvidenceScope.collectTimeGroups(distribution.getSortedVariables(), new PairCallback() {
                @Override
                public final void accept(Object x, Object y) {

                    Node node = (Node) x;
                    Integer t = (Integer) y;

                    // unroll node times
                    int i = EvidenceScope.nodeTimeIndex(node, t, network.getNodes().size());

                    if (!nodeTimeIndices.contains(i)) {
                        nodeTimeIndices.add(i);

                        mt.value = EvidenceScope.maxTime(mt.value, t);

                        // distribution is visible at query times
                        timeNodes.add(node);
                        times.add(t);
                    }
                }
            });
        }
        // mt.Value is the maximum time value from any query queryDistributions or our evidence
        Integer maxQueryTime = mt.value;

        final boolean skipQueried = false;

        p.propagate(timeNodes.items, times.items, timeNodes.size, maxQueryTime, rawEvidence, skipQueried, new TriConsumer() {
            @Override
            public final void accept(Object node, Object t, Object c) {
                Node n = (Node) node;
                Integer time = (Integer) t;
                Boolean isFactor = (Boolean) c;
                collector.addNode(n, time, isFactor);
            }
        }, false, queryOptions.getTerminalTime(), queryOptions.getPropagation());

        // The distribution collector keeps track of which distributions are required to execute the queries

        Distribution[] distributions = new Distribution[collector.getDistributionCount()];
        collector.getDistributions(distributions);

        Quad<int[][], Map<Integer, Integer>, NodeList, IntegerList> q = new Quad<int[][], Map<Integer, Integer>, NodeList, IntegerList>();
        EvidenceScope.indexDistributions(network, distributions, distributions.length, q);

        int[][] adjacency = q.first;
        Map<Integer, Integer> indexMap = q.second;

        NodeList nodes = q.third;
        IntegerList nodeTimes = q.fourth;

        int[] nodeStates = EvidenceScope.stateCounts(nodes.size, nodes.items);

        boolean hasContinuous = false;
        for (int i = 0; i < distributions.length; i++) {
            Distribution distribution = distributions[i];
            if (distribution instanceof CLGaussian) {
                hasContinuous = true;
                break;
            }
        }

        Pair<CacheSlot[], int[]> nsResult = new Pair<CacheSlot[], int[]>();
        EvidenceScope.computeNodeStates(nodes.size, distributions, hasContinuous, network.getNodes().size(), indexMap, evidence, nsResult);

        CacheSlot[] cacheSlots = nsResult.first;
        int[] cacheSizes = nsResult.second;

        // Make output objects

        TreeWidthCalculator treeWidthCalculator = new TreeWidthCalculator(network, queryOptions, distributions, cellSet, nodes.items, nodeTimes.items, nodes.size, rawEvidence, cacheSlots, indexMap);

        Triangulator.triangulate(adjacency, nodes.size, cacheSlots, cacheSizes, nodeStates, treeWidthCalculator);

        return new TreeQueryOutput(queryOptions.getTreeWidth() ? treeWidthCalculator.getMaxCost() : null);
    }
}
