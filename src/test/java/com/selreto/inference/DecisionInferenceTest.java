package com.selreto.inference;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selreto.CLGaussian;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.State;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.VariableKind;
import com.selreto.VariableValueType;
import org.junit.jupiter.api.Test;

class DecisionInferenceTest {

    @Test
    void decisionGraphChoosesThePolicyWithTheHighestExpectedUtility() throws Exception {
        Network network = new Network("umbrella");
        Node weather = new Node("Weather", new String[] {"Sun", "Rain"});
        Node umbrella = new Node("Umbrella", VariableValueType.DISCRETE, VariableKind.DECISION);
        umbrella.getVariables().get(0).getStates().add(new State("Take"));
        umbrella.getVariables().get(0).getStates().add(new State("Leave"));
        Node utility = new Node("U", VariableValueType.CONTINUOUS, VariableKind.UTILITY);
        network.getNodes().add(weather);
        network.getNodes().add(umbrella);
        network.getNodes().add(utility);
        network.getLinks().add(new Link(weather, utility));
        network.getLinks().add(new Link(umbrella, utility));
        RelevanceTreeInferenceTest.setTable(weather, 0.7, 0.3);
        RelevanceTreeInferenceTest.setTable(umbrella, 0.5, 0.5);
        // utilities for (Sun, Take), (Sun, Leave), (Rain, Take), (Rain, Leave)
        RelevanceTreeInferenceTest.setGaussian(utility, 20, 0, 100, 0, 70, 0, 0, 0);
        Inference inference = new RelevanceTreeInferenceFactory().createInferenceEngine(network);
        Table policy = new Table(network.getVariables().get("Umbrella"));
        Variable u = network.getVariables().get("U");
        CLGaussian expectedUtility = new CLGaussian(u);
        inference.getQueryDistributions().add(policy);
        inference.getQueryDistributions().add(expectedUtility);
        RelevanceTreeQueryOptions options = new RelevanceTreeQueryOptions();
        options.setDecisionAlgorithm(DecisionAlgorithm.DEFAULT);

        inference.query(options, new RelevanceTreeQueryOutput());

        // EU(Take) = 0.7 * 20 + 0.3 * 70 = 35, EU(Leave) = 0.7 * 100 + 0.3 * 0 = 70: leave it
        assertEquals(0.0, policy.get(0), 0.0);
        assertEquals(1.0, policy.get(1), 0.0);
        assertEquals(70.0, expectedUtility.getMean(u), 1e-9);
    }
}
