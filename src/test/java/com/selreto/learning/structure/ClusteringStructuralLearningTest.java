package com.selreto.learning.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selreto.Node;
import org.junit.jupiter.api.Test;

class ClusteringStructuralLearningTest {

    @Test
    void clusteringAddsALatentNodeWithOneStatePerCluster() throws Exception {
        LearningData data = new LearningData(LearningData.clusters(), 1000, "Z");
        ClusteringStructuralLearningOutput output = (ClusteringStructuralLearningOutput) new ClusteringStructuralLearning().learn(data.factory(), data.nodes(), new ClusteringStructuralLearningOptions());
        // the data are two well separated groups (means 0 and 5, 5 standard deviations apart on each of X1..X3),
        // so the best cluster count is 2: a node Cluster with 2 states, linked to each of the 3 variables.
        Node cluster = data.node("Cluster");
        assertEquals(2, cluster.getVariables().get(0).getStates().size());
        assertEquals(3, output.getLinkOutputs().size());
        assertTrue(data.linked("Cluster", "X1") && data.linked("Cluster", "X2") && data.linked("Cluster", "X3"));
    }
}
