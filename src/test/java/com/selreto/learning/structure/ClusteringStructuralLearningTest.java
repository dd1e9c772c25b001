package com.selreto.learning.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.VariableValueType;
import com.selreto.inference.RelevanceTreeInferenceTest;
import org.junit.jupiter.api.Test;

class ClusteringStructuralLearningTest {

    /** Hidden Z (0.4, 0.6) -> continuous X1, X2, X3, each N(0, 1) when Z = z0 and N(5, 1) when Z = z1: two clusters. */
    static Network clusters() {
        Network network = new Network("clusters");
        Node z = new Node("Z", new String[] {"z0", "z1"});
        network.getNodes().add(z);
        RelevanceTreeInferenceTest.setTable(z, 0.4, 0.6);
        for (String name : new String[] {"X1", "X2", "X3"}) {
            Node x = new Node(name, VariableValueType.CONTINUOUS);
            network.getNodes().add(x);
            network.getLinks().add(new Link(z, x));
            RelevanceTreeInferenceTest.setGaussian(x, 0, 1, 5, 1);
        }
        return network;
    }

    @Test
    void clusteringAddsALatentNodeWithOneStatePerCluster() throws Exception {
        LearningData data = new LearningData(clusters(), 500, "Z");
        ClusteringStructuralLearningOutput output = (ClusteringStructuralLearningOutput) new ClusteringStructuralLearning().learn(data.factory(), data.nodes(), new ClusteringStructuralLearningOptions());
        // the data are two well separated groups (means 0 and 5, 5 standard deviations apart on each of X1..X3),
        // so the best cluster count is 2: a node Cluster with 2 states, weighted as Z (0.4, 0.6), linked to each of the 3 variables.
        Node cluster = data.node("Cluster");
        assertEquals(2, cluster.getVariables().get(0).getStates().size());
        double p = cluster.getDistribution().getTable().get(0);
        assertEquals(0.4, Math.min(p, 1 - p), 0.05);
        assertEquals(3, output.getLinkOutputs().size());
        assertTrue(data.linked("Cluster", "X1") && data.linked("Cluster", "X2") && data.linked("Cluster", "X3"));
    }
}
