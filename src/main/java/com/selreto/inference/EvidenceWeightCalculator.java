/*
 * Computes a weighted log score for a piece of evidence. Propagation feeds the reached nodes to a
 * DistributionCollector, which supplies a log term and a set of distributions. Those distributions
 * are marginalized into a scalar table, and the collector's log sum, the marginalization's log sum
 * and the log of the scalar are added, then scaled by the evidence weight.
 */
package com.selreto.inference;

import com.selreto.Distribution;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.Table;
import com.selreto.Variable;

class EvidenceWeightCalculator {

    public Variable variable;
    public Integer time;
    public Distribution distribution;

    public EvidenceWeightCalculator(Variable variable, Integer time, Distribution distribution) {
        this.variable = variable;
        this.time = time;
        this.distribution = distribution;
    }

    public static double computeWeight(Network network, QueryOptions queryOptions, MessagePropagator propagator, Evidence evidence, CellSet cells, Node[] nodes, Integer[] nodeTimes, int count, Integer delta, boolean requireProportional) {
        final DistributionCollector collector = new DistributionCollector(evidence, cells, network.getNodes().size());
        // The callback hands each node reached by propagation, with its time and flag, to the
        // collector.
        propagator.propagate(nodes, nodeTimes, count, delta, null, false, (Node node, Integer nodeTime, Boolean flag) -> collector.addNode(node, nodeTime, flag), false, queryOptions.getTerminalTime(), queryOptions.getPropagation());

        double logSum = 0;

        logSum += collector.getLogSum();

        // A negative infinite sum already rules the evidence out, so marginalization is skipped
        // and the value is returned unweighted.
        if (EvidenceScope.isNegativeInfinity(logSum)) {
            return logSum;
        }

        // fetch distributions
        final int size = collector.getDistributionCount();
        Distribution[] distributions = new Distribution[size];
        for (int i = 0; i < size; i++) {
            distributions[i] = collector.getDistribution2(i);
        }

        // create a new table for the result
        Table temp = new Table(new Variable[0]);
        Ref<Double> tempLogSum = new Ref<>();
        MarginalizationHelper.marginalizeInto(network, queryOptions, distributions, temp, evidence, cells, tempLogSum, null, true);

        logSum += tempLogSum.value;

        // add the log of the scalar result
        logSum += Math.log(temp.get(0));

        // A NaN, for example from infinities of opposite sign, is reported as negative infinity.
        if (Double.isNaN(logSum)) {
            logSum = Double.NEGATIVE_INFINITY;
        }

        return logSum * evidence.getWeight();
    }
}
