package com.selreto.inference;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selreto.Network;
import com.selreto.Table;
import org.junit.jupiter.api.Test;

class VariableEliminationInferenceTest {

    @Test
    void exactPosteriorsOnDiscreteAndGaussianNetworks() throws Exception {
        RelevanceTreeInferenceTest.assertExactPosteriors(new VariableEliminationInferenceFactory());
    }

    @Test
    void conflictWithoutTheLogLikelihoodOption() throws Exception {
        Network network = RelevanceTreeInferenceTest.chain();
        Inference inference = new VariableEliminationInference(network);
        inference.getEvidence().setState(network.getVariables().get("Cloudy").getStates().get("True"));
        inference.getEvidence().setState(network.getVariables().get("WetGrass").getStates().get("False"));
        inference.getQueryDistributions().add(new Table(network.getVariables().get("Rain")));
        VariableEliminationQueryOptions options = new VariableEliminationQueryOptions();
        options.setConflict(true);
        VariableEliminationQueryOutput output = new VariableEliminationQueryOutput();

        inference.query(options, output);

        // log(P(C=T) P(W=F) / P(C=T, W=F)) = log(0.5 * 0.5 / 0.13)
        assertEquals(Math.log(0.25 / 0.13), output.getConflict(), 1e-12);
    }
}
