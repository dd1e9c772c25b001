/*
 * Collects refusals that the inference engines rely on: evidence and queried distributions must
 * come from the engine's own network; the loopy-belief engine refuses continuous evidence,
 * log-likelihoods and a negative tolerance; the sampling engine refuses zero samples and max
 * propagation; and the ALL_EVIDENCE mode requires the log-likelihood. FACTORIES lists the four
 * engines that run the ownership check in a loop, and each factory builds its own engine, options
 * and output.
 */
package com.selreto.inference;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selreto.CLGaussian;
import com.selreto.Network;
import com.selreto.PropagationMethod;
import com.selreto.Table;
import com.selreto.Variable;
import org.junit.jupiter.api.Test;

/** Rules the engines rest on. */
class InferenceRulesTest {

    /**
     * The array is shared, but every loop pass asks a factory for a fresh engine, so no engine
     * state carries over.
     */
    private static final InferenceFactory[] FACTORIES = {
        new RelevanceTreeInferenceFactory(), new VariableEliminationInferenceFactory(),
        new LoopyBeliefInferenceFactory(), new LikelihoodSamplingInferenceFactory()};

    @Test
    void evidenceAndQueriesMustBelongToTheNetwork() {
        Network network = RelevanceTreeInferenceTest.chain();
        // A second call to chain() gives a separate network with the same names, so this Rain is
        // foreign despite its matching name.
        Variable foreign = RelevanceTreeInferenceTest.chain().getVariables().get("Rain");
        DefaultEvidence evidence = new DefaultEvidence(network);
        // Foreign or loose variables are refused as soon as evidence is set on them.
        assertThrows(IllegalArgumentException.class, () -> evidence.setState(foreign.getStates().get("True")));
        assertThrows(IllegalArgumentException.class, () -> evidence.setState(new Variable("Loose", 2), 1));

        for (InferenceFactory factory : FACTORIES) {
            Inference inference = factory.createInferenceEngine(network);
            // A foreign query distribution is accepted when added and refused only when query
            // runs, with IllegalStateException.
            inference.getQueryDistributions().add(new Table(foreign));
            assertThrows(IllegalStateException.class, () -> inference.query(factory.createQueryOptions(), factory.createQueryOutput()));
        }
    }

    @Test
    void approximateEnginesRefuseWhatTheyCannotCompute() {
        Network gaussian = RelevanceTreeInferenceTest.gaussianChain();
        Inference loopy = new LoopyBeliefInference(gaussian);
        loopy.getQueryDistributions().add(new CLGaussian(gaussian.getVariables().get("X")));
        // Continuous evidence Y = 5.0 on the Gaussian chain is what the loopy engine refuses.
        loopy.getEvidence().set(gaussian.getVariables().get("Y"), 5.0);
        assertThrows(UnsupportedOperationException.class, () -> loopy.query(new LoopyBeliefQueryOptions(), new LoopyBeliefQueryOutput()));

        Network network = RelevanceTreeInferenceTest.chain();
        Inference discreteLoopy = new LoopyBeliefInference(network);
        discreteLoopy.getQueryDistributions().add(new Table(network.getVariables().get("Rain")));
        LoopyBeliefQueryOptions loopyOptions = new LoopyBeliefQueryOptions();
        // The discrete network is supported, so the refusal comes only from asking for the
        // log-likelihood.
        loopyOptions.setLogLikelihood(true);
        assertThrows(UnsupportedOperationException.class, () -> discreteLoopy.query(loopyOptions, new LoopyBeliefQueryOutput()));
        // The tolerance setter rejects a negative value immediately, not at query time.
        assertThrows(IllegalArgumentException.class, () -> new LoopyBeliefQueryOptions().setTolerance(-1));

        Inference sampling = new LikelihoodSamplingInference(network);
        sampling.getQueryDistributions().add(new Table(network.getVariables().get("Rain")));
        LikelihoodSamplingQueryOptions noSamples = new LikelihoodSamplingQueryOptions();
        // A sample count of zero is accepted by the setter and refused when the query runs.
        noSamples.setSampleCount(0);
        assertThrows(IllegalArgumentException.class, () -> sampling.query(noSamples, new LikelihoodSamplingQueryOutput()));
        LikelihoodSamplingQueryOptions max = new LikelihoodSamplingQueryOptions();
        // Max propagation is refused by the sampling engine.
        max.setPropagation(PropagationMethod.MAX);
        assertThrows(UnsupportedOperationException.class, () -> sampling.query(max, new LikelihoodSamplingQueryOutput()));
    }

    @Test
    void allEvidenceModeNeedsTheLogLikelihood() {
        Network network = RelevanceTreeInferenceTest.chain();
        Inference inference = new RelevanceTreeInference(network);
        inference.getQueryDistributions().add(new Table(network.getVariables().get("Rain")));
        RelevanceTreeQueryOptions options = new RelevanceTreeQueryOptions();
        // ALL_EVIDENCE without setLogLikelihood(true) makes the query throw
        // IllegalArgumentException.
        options.setInconsistentEvidenceMode(InconsistentEvidenceMode.ALL_EVIDENCE);
        assertThrows(IllegalArgumentException.class, () -> inference.query(options, new RelevanceTreeQueryOutput()));
    }
}
