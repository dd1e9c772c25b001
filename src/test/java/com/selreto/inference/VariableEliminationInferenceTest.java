package com.selreto.inference;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selreto.Network;
import com.selreto.Table;
import org.junit.jupiter.api.Test;

class VariableEliminationInferenceTest {

    @Test
    void exactPosteriorsOnDiscreteAndGaussianNetworks() throws Exception {
        VariableEliminationInferenceFactory factory = new VariableEliminationInferenceFactory();
        Network network = RelevanceTreeInferenceTest.chain();
        Inference inference = factory.createInferenceEngine(network);
        inference.getEvidence().setState(network.getVariables().get("WetGrass").getStates().get("True"));
        Table cloudy = new Table(network.getVariables().get("Cloudy"));
        inference.getQueryDistributions().add(cloudy);
        inference.query(factory.createQueryOptions(), factory.createQueryOutput());
        // P(C=T | W=T) = 0.5 * (0.2 * 0.1 + 0.8 * 0.9) / 0.5 = 0.74
        assertEquals(0.74, cloudy.get(1), 1e-12);

        RelevanceTreeInferenceTest.assertGaussianPosteriors(factory);
    }
}
