/*
 * Checks that DataSampler draws cases whose weighted frequencies match a network's probabilities.
 * It covers fixed evidence, which weights each sample by its likelihood, and randomly missing
 * values. sample draws n cases into one reused Evidence and returns weighted means of five
 * indicators. The tests compare those means with values worked out from the chain's tables, and
 * also check the ordering of nodes and the argument and state checks.
 */
package com.selreto.data.sampling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selreto.CLGaussian;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.Variable;
import com.selreto.VariableValueType;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;
import com.selreto.inference.RelevanceTreeInferenceTest;
import java.util.Random;
import org.junit.jupiter.api.Test;

class DataSamplerTest {

    /** Cloudy -> Rain -> WetGrass, and Rain -> X with X | Rain=False ~ N(0, 1), X | Rain=True ~ N(10, 4). */
    static Network network() {
        // The three-node chain is extended with a continuous child X of Rain.
        Network network = RelevanceTreeInferenceTest.chain();
        Node x = new Node("X", VariableValueType.CONTINUOUS);
        network.getNodes().add(x);
        network.getLinks().add(new Link(network.getNodes().get("Rain"), x));
        CLGaussian g = (CLGaussian) x.newDistribution();
        g.setMean(1, 0, 10);
        g.setVariance(0, 0, 1);
        g.setVariance(1, 0, 4);
        x.setDistribution(g);
        return network;
    }

    /** Weighted means of [Cloudy=True and Rain=True, Rain=True and WetGrass=True, X, X^2, Cloudy missing] over n samples. */
    static double[] sample(DataSampler sampler, DataSamplingOptions options, int n) throws Exception {
        Network network = sampler.getNetwork();
        Variable c = network.getVariables().get("Cloudy"), r = network.getVariables().get("Rain");
        Variable w = network.getVariables().get("WetGrass"), x = network.getVariables().get("X");
        Evidence e = new DefaultEvidence(network);
        // A fixed seed keeps the draws, and so the tolerances, repeatable.
        Random random = new Random(7);
        double[] sums = new double[5];
        double total = 0;
        for (int i = 0; i < n; i++) {
            sampler.takeSample(e, random, options);
            double weight = e.getWeight();
            total += weight;
            Integer cs = e.getState(c), rs = e.getState(r), ws = e.getState(w);
            Double xs = e.get(x);
            // The null checks come first because comparing a null Integer with 1 would unbox it
            // and throw.
            sums[0] += weight * (cs != null && rs != null && cs == 1 && rs == 1 ? 1 : 0);
            sums[1] += weight * (rs != null && ws != null && rs == 1 && ws == 1 ? 1 : 0);
            sums[2] += weight * (xs == null ? 0 : xs);
            sums[3] += weight * (xs == null ? 0 : xs * xs);
            sums[4] += weight * (cs == null ? 1 : 0);
        }
        for (int i = 0; i < sums.length; i++) {
            // Dividing by the total weight gives weighted means, which matters when fixed evidence
            // makes the weights differ.
            sums[i] /= total;
        }
        return sums;
    }

    @Test
    void sampleFrequenciesMatchTheNetwork() throws Exception {
        double[] m = sample(new DataSampler(network()), new DataSamplingOptions(), 20000);
        // P(C=T, R=T) = 0.5 * 0.8 = 0.4; P(R=T, W=T) = 0.5 * 0.9 = 0.45 (P(R=T) = 0.5 * 0.2 + 0.5 * 0.8)
        assertEquals(0.4, m[0], 0.015);
        assertEquals(0.45, m[1], 0.015);
        // E[X] = 0.5 * 10 = 5; E[X^2] = 0.5 * 1 + 0.5 * (4 + 100) = 52.5
        assertEquals(5, m[2], 0.15);
        assertEquals(52.5, m[3], 1.5);
        // With default options no value is left missing, so the mean is exactly 0.
        assertEquals(0, m[4]);
    }

    @Test
    void anInitialNodeIsSampledAfterItsContemporalParent() throws Exception {
        Network network = RelevanceTreeInferenceTest.contemporalParentOfAnInitialNode();
        Variable c = network.getVariables().get("Cloudy"), r = network.getVariables().get("Rain");
        DataSampler sampler = new DataSampler(network);
        Evidence e = new DefaultEvidence(network);
        Random random = new Random(7);
        double cloudy = 0, both = 0;
        for (int i = 0; i < 20000; i++) {
            sampler.takeSample(e, random, new DataSamplingOptions());
            // A Cloudy state of 1 means True, and all weights here are 1, so dividing by 20000
            // gives a frequency.
            cloudy += e.getState(c) == 1 ? e.getWeight() : 0;
            both += e.getState(c) == 1 && e.getState(r) == 1 ? e.getWeight() : 0;
        }
        // P(C=T) = 0.9; P(C=T, R=T) = 0.9 * 0.8 = 0.72, every weight being 1
        assertEquals(0.9, cloudy / 20000, 0.015);
        assertEquals(0.72, both / 20000, 0.015);
    }

    @Test
    void fixedDataWeightsTheSamplesByItsLikelihood() throws Exception {
        Network network = network();
        DefaultEvidence fixed = new DefaultEvidence(network);
        // WetGrass is fixed to True in every sample, so each sample is weighted by the likelihood
        // of that evidence.
        fixed.setState(network.getVariables().get("WetGrass"), 1);
        double[] m = sample(new DataSampler(network, fixed), new DataSamplingOptions(), 20000);
        // P(C=T, R=T | W=T) = 0.4 * 0.9 / 0.5 = 0.72; P(R=T | W=T) = 0.45 / 0.5 = 0.9; E[X | W=T] = 0.9 * 10 = 9
        assertEquals(0.72, m[0], 0.015);
        assertEquals(0.9, m[1], 0.015);
        assertEquals(9, m[2], 0.15);
    }

    @Test
    void missingDataSparesExcludedVariables() throws Exception {
        Network network = network();
        DataSamplingOptions options = new DataSamplingOptions();
        // About 30% of the Cloudy values should come out missing.
        options.setMissingDataProbability(0.3);
        assertEquals(0.3, sample(new DataSampler(network), options, 5000)[4], 0.02);
        options.getMissingDataExclusions().add(network.getVariables().get("Cloudy"));
        // Once Cloudy is excluded, it is never left missing.
        assertEquals(0, sample(new DataSampler(network), options, 1000)[4]);
        // the minimum missing probability may not exceed the maximum
        options.setMissingDataProbabilityMin(0.5);
        assertThrows(IllegalArgumentException.class, () -> sample(new DataSampler(network), options, 1));
        // a sampler refuses to run once its network changes
        DataSampler sampler = new DataSampler(network);
        // The node is added after the sampler was built, so the sampler's view of the network no
        // longer matches.
        network.getNodes().add(new Node("Late", 2));
        assertThrows(IllegalStateException.class, () -> sampler.takeSample(new DefaultEvidence(network), new Random(1), new DataSamplingOptions()));
    }
}
