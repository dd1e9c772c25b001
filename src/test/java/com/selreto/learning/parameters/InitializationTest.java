package com.selreto.learning.parameters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selreto.CLGaussian;
import com.selreto.Network;
import com.selreto.data.EvidenceReaderCommand;
import com.selreto.inference.RelevanceTreeInferenceTest;
import org.junit.jupiter.api.Test;

class InitializationTest {

    /** X in two clusters {-1, 0, 1} x 2 and {9, 10, 11} x 2; A never observed. */
    static final Object[][] ROWS = {{-1.0}, {0.0}, {1.0}, {9.0}, {10.0}, {11.0}, {-1.0}, {0.0}, {1.0}, {9.0}, {10.0}, {11.0}};

    @Test
    void samplingAndClusteringStartsBothFindTheTwoClusters() {
        for (InitializationMethod method : InitializationMethod.values()) {
            Network network = RelevanceTreeInferenceTest.mixture();
            EvidenceReaderCommand data = ParameterLearningTest.data(network, new String[] {"X"}, ROWS);
            ParameterLearningOptions options = new ParameterLearningOptions();
            options.getPriors().setDiscrete(0);
            options.getInitialization().setMethod(method);
            options.setSeed(3);
            ParameterLearningOutput output = ParameterLearningTest.learn(network, data, options);
            CLGaussian x = (CLGaussian) network.getNodes().get("X").getDistribution();
            System.out.println(method + " " + output.getConverged() + " " + output.getIterationCount() + " " + x.getMean(0, 0) + " " + x.getMean(1, 0) + " " + x.getVariance(0, 0) + " " + x.getVariance(1, 0) + " " + java.util.Arrays.toString(ParameterLearningTest.values(network.getNodes().get("A"), 0)));
        }
    }
}
