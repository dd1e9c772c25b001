package com.selreto.inference;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selreto.CLGaussian;
import com.selreto.Network;
import com.selreto.Table;
import com.selreto.Variable;
import org.junit.jupiter.api.Test;

class DecisionInferenceTest {

    @Test
    void decisionGraphChoosesThePolicyWithTheHighestExpectedUtility() throws Exception {
        Network network = RelevanceTreeInferenceTest.umbrella();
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
