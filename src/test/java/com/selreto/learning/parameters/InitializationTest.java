package com.selreto.learning.parameters;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selreto.CLGaussian;
import com.selreto.Network;
import com.selreto.data.EvidenceReaderCommand;
import com.selreto.inference.RelevanceTreeInferenceTest;
import org.junit.jupiter.api.Test;

class InitializationTest {

    /** X in two clusters {-1, 0, 1} x 2 and {9, 10, 11} x 2; the parent A is never observed. */
    static final Object[][] ROWS = {{-1.0}, {0.0}, {1.0}, {9.0}, {10.0}, {11.0}, {-1.0}, {0.0}, {1.0}, {9.0}, {10.0}, {11.0}};

    @Test
    void samplingAndClusteringStartsBothLeadEmToTheTwoClusters() {
        for (InitializationMethod method : InitializationMethod.values()) {
            Network network = RelevanceTreeInferenceTest.mixture();
            EvidenceReaderCommand data = ParameterLearningTest.data(network, new String[] {"X"}, ROWS);
            ParameterLearningOptions options = new ParameterLearningOptions();
            options.getPriors().setDiscrete(0);
            options.getInitialization().setMethod(method);
            options.setSeed(1);
            ParameterLearningOutput output = ParameterLearningTest.learn(network, data, options);
            assertTrue(output.getConverged());
            if (method != InitializationMethod.SAMPLING) {
                // clustering (the default for a latent parent) starts on the clusters: the second iteration confirms them
                assertEquals(2, output.getIterationCount());
            }
            CLGaussian x = (CLGaussian) network.getNodes().get("X").getDistribution();
            // the clusters are 10 apart, so each case belongs to one: means 0 and 10 (in either state), variances 2/3
            int low = x.getMean(0, 0) < x.getMean(1, 0) ? 0 : 1;
            assertEquals(0, x.getMean(low, 0), 1e-9);
            assertEquals(10, x.getMean(1 - low, 0), 1e-9);
            assertEquals(2 / 3.0, x.getVariance(0, 0), 1e-9);
            assertEquals(2 / 3.0, x.getVariance(1, 0), 1e-9);
            assertArrayEquals(new double[] {0.5, 0.5}, ParameterLearningTest.values(network.getNodes().get("A"), 0), 1e-9);
        }
    }
}
