/*
 * Exercises decision solving in the relevance-tree engine on the umbrella network from
 * RelevanceTreeInferenceTest. Each test adds query distributions, picks a DecisionAlgorithm in
 * RelevanceTreeQueryOptions, runs one query and reads the answers back from its own query objects.
 * The first test reads the chosen policy and the expected utility of U. The second adds a leaf
 * utility that sums two parents and checks both its mean and its variance under light
 * single-policy updating.
 */
package com.selreto.inference;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selreto.CLGaussian;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.VariableKind;
import com.selreto.VariableValueType;
import org.junit.jupiter.api.Test;

class DecisionInferenceTest {

    @Test
    void decisionGraphChoosesThePolicyWithTheHighestExpectedUtility() throws Exception {
        Network network = RelevanceTreeInferenceTest.umbrella();
        Inference inference = new RelevanceTreeInferenceFactory().createInferenceEngine(network);
        // A table over the decision Umbrella receives the policy; state 0 is Take and state 1 is
        // Leave, as the assertions below show.
        Table policy = new Table(network.getVariables().get("Umbrella"));
        Variable u = network.getVariables().get("U");
        // Querying utility U as a CLGaussian returns its expected utility as the mean.
        CLGaussian expectedUtility = new CLGaussian(u);
        inference.getQueryDistributions().add(policy);
        inference.getQueryDistributions().add(expectedUtility);
        RelevanceTreeQueryOptions options = new RelevanceTreeQueryOptions();
        options.setDecisionAlgorithm(DecisionAlgorithm.DEFAULT);

        // The results are read from policy and expectedUtility; the output object passed here is
        // not inspected.
        inference.query(options, new RelevanceTreeQueryOutput());

        // EU(Take) = 0.7 * 20 + 0.3 * 70 = 35, EU(Leave) = 0.7 * 100 + 0.3 * 0 = 70: leave it
        assertEquals(0.0, policy.get(0), 0.0);
        // The policy is deterministic, with all weight on Leave and none on Take, hence the zero
        // tolerance.
        assertEquals(1.0, policy.get(1), 0.0);
        assertEquals(70.0, expectedUtility.getMean(u), 1e-9);
    }

    @Test
    void lightPolicyUpdatingAddsTheVariancesOfTheLeafUtilitysParents() throws Exception {
        // umbrella() plus a utility Cost (Take -5, Leave 0) and the leaf utility Total = U + Cost
        Network network = RelevanceTreeInferenceTest.umbrella();
        Node cost = new Node("Cost", VariableValueType.CONTINUOUS, VariableKind.UTILITY);
        Node total = new Node("Total", VariableValueType.CONTINUOUS, VariableKind.UTILITY);
        network.getNodes().add(cost);
        network.getNodes().add(total);
        network.getLinks().add(new Link(network.getNodes().get("Umbrella"), cost));
        network.getLinks().add(new Link(network.getNodes().get("U"), total));
        network.getLinks().add(new Link(cost, total));
        RelevanceTreeInferenceTest.setGaussian(cost, -5, 0, 0, 0);
        CLGaussian sum = (CLGaussian) total.newDistribution();
        // The two unit weights make Total the plain sum of its parents, U and Cost.
        sum.setWeight(0, 0, 0, 1);
        sum.setWeight(0, 0, 1, 1);
        total.setDistribution(sum);
        Inference inference = new RelevanceTreeInferenceFactory().createInferenceEngine(network);
        Variable t = network.getVariables().get("Total");
        CLGaussian expectedUtility = new CLGaussian(t);
        inference.getQueryDistributions().add(expectedUtility);
        RelevanceTreeQueryOptions options = new RelevanceTreeQueryOptions();
        // Only this algorithm choice separates the second test's setup from the first, apart from
        // the added utility nodes.
        options.setDecisionAlgorithm(DecisionAlgorithm.SINGLE_POLICY_UPDATING_LIGHT);

        inference.query(options, new RelevanceTreeQueryOutput());

        // EU(Take) = 35 - 5, EU(Leave) = 70; leaving, U is 100 or 0 with 0.7, 0.3: variance 0.7 * 0.3 * 100^2, Cost adds 0
        assertEquals(70.0, expectedUtility.getMean(t), 1e-9);
        // The variance is 0.7 * 0.3 * (100 - 0)^2 = 0.21 * 10000 = 2100, and the mean is 0.7 * 100
        // + 0.3 * 0 = 70.
        assertEquals(2100.0, expectedUtility.getVariance(t), 1e-9);
    }
}
