/*
 * Checks the likelihood-sampling engine on two small networks built by RelevanceTreeInferenceTest.
 * Both tests use a fixed seed and 20000 samples, so the results land within a tolerance of the
 * exact answers. The first test also runs the same query twice and expects identical posteriors,
 * so the seed must fully decide the sampling.
 */
package com.selreto.inference;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selreto.Table;
import org.junit.jupiter.api.Test;

class LikelihoodSamplingInferenceTest {

    @Test
    void fixedSeedSamplingIsCloseToTheExactPosteriorAndRepeatable() throws Exception {
        LikelihoodSamplingInferenceFactory factory = new LikelihoodSamplingInferenceFactory();
        Inference inference = factory.createInferenceEngine(RelevanceTreeInferenceTest.chain());
        Table cloudy = RelevanceTreeInferenceTest.queryCloudyGivenWet(inference);
        // The factory returns general options and output, so they are cast to the sampling types
        // to reach the seed, sample count and log-likelihood settings.
        LikelihoodSamplingQueryOptions options = (LikelihoodSamplingQueryOptions) factory.createQueryOptions();
        options.setSeed(42);
        options.setSampleCount(20000);
        options.setLogLikelihood(true);
        LikelihoodSamplingQueryOutput output = (LikelihoodSamplingQueryOutput) factory.createQueryOutput();

        inference.query(options, output);

        // exact P(C=T | W=T) = 0.74 and log P(W=T) = log 0.5; the standard error is about 0.004
        assertEquals(0.74, cloudy.get(1), 0.02);
        assertEquals(Math.log(0.5), output.getLogLikelihood(), 0.05);

        // Reusing the same options, with the same seed, must reproduce the posterior exactly,
        // hence the zero tolerance.
        double first = cloudy.get(1);
        inference.query(options, output);
        assertEquals(first, cloudy.get(1), 0.0);
    }

    @Test
    void anInitialNodeIsSampledAfterItsContemporalParent() throws Exception {
        LikelihoodSamplingInferenceFactory factory = new LikelihoodSamplingInferenceFactory();
        // Rain is an initial node whose parent Cloudy sits in the same time slice; the expected
        // 0.74 only comes out when Cloudy's sampled state is known before Rain is drawn.
        Inference inference = factory.createInferenceEngine(RelevanceTreeInferenceTest.contemporalParentOfAnInitialNode());
        Table rain = new Table(inference.getNetwork().getVariables().get("Rain"));
        inference.getQueryDistributions().add(rain);
        LikelihoodSamplingQueryOptions options = (LikelihoodSamplingQueryOptions) factory.createQueryOptions();
        options.setSeed(42);
        options.setSampleCount(20000);

        inference.query(options, factory.createQueryOutput());

        // P(R=T) = 0.1 * 0.2 + 0.9 * 0.8 = 0.74
        assertEquals(0.74, rain.get(1), 0.02);
    }
}
