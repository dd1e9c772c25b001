package com.selreto.inference;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selreto.Network;
import com.selreto.Table;
import com.selreto.Variable;
import org.junit.jupiter.api.Test;

class LikelihoodSamplingInferenceTest {

    @Test
    void fixedSeedSamplingIsCloseToTheExactPosteriorAndRepeatable() throws Exception {
        LikelihoodSamplingInferenceFactory factory = new LikelihoodSamplingInferenceFactory();
        Inference inference = factory.createInferenceEngine(RelevanceTreeInferenceTest.chain());
        Table cloudy = RelevanceTreeInferenceTest.queryCloudyGivenWet(inference);
        LikelihoodSamplingQueryOptions options = (LikelihoodSamplingQueryOptions) factory.createQueryOptions();
        options.setSeed(42);
        options.setSampleCount(20000);
        options.setLogLikelihood(true);
        LikelihoodSamplingQueryOutput output = (LikelihoodSamplingQueryOutput) factory.createQueryOutput();

        inference.query(options, output);

        // exact P(C=T | W=T) = 0.74 and log P(W=T) = log 0.5; the standard error is about 0.004
        assertEquals(0.74, cloudy.get(1), 0.02);
        assertEquals(Math.log(0.5), output.getLogLikelihood(), 0.05);

        double first = cloudy.get(1);
        inference.query(options, output);
        assertEquals(first, cloudy.get(1), 0.0);
    }

    @Test
    void jointQueryOverObservedVariablesOnly() throws Exception {
        Network network = RelevanceTreeInferenceTest.chain();
        Variable cloudy = network.getVariables().get("Cloudy");
        Variable rain = network.getVariables().get("Rain");
        Inference inference = new LikelihoodSamplingInference(network);
        inference.getEvidence().setState(cloudy.getStates().get("True"));
        inference.getEvidence().setState(rain.getStates().get("False"));
        Table joint = new Table(new Variable[] {cloudy, rain});
        inference.getQueryDistributions().add(joint);

        inference.query(new LikelihoodSamplingQueryOptions(), new LikelihoodSamplingQueryOutput());

        // the evidence fixes both variables, so nothing is sampled for this query
        assertEquals(1.0, joint.get(cloudy.getStates().get("True"), rain.getStates().get("False")), 0.0);
    }
}
