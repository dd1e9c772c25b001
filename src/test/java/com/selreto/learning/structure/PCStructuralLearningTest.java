package com.selreto.learning.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.inference.RelevanceTreeInferenceTest;
import org.junit.jupiter.api.Test;

class PCStructuralLearningTest {

    /** A -> C <- B, C -> D, all binary: A and B independent, C a noisy OR of A and B, D a noisy copy of C. */
    static Network collider() {
        Network network = new Network("collider");
        for (String name : new String[] {"A", "B", "C", "D"}) {
            network.getNodes().add(new Node(name, new String[] {"F", "T"}));
        }
        Node a = network.getNodes().get("A"), b = network.getNodes().get("B"), c = network.getNodes().get("C"), d = network.getNodes().get("D");
        network.getLinks().add(new Link(a, c));
        network.getLinks().add(new Link(b, c));
        network.getLinks().add(new Link(c, d));
        RelevanceTreeInferenceTest.setTable(a, 0.5, 0.5);
        RelevanceTreeInferenceTest.setTable(b, 0.6, 0.4);
        RelevanceTreeInferenceTest.setTable(c, 0.95, 0.05, 0.2, 0.8, 0.2, 0.8, 0.05, 0.95);
        RelevanceTreeInferenceTest.setTable(d, 0.9, 0.1, 0.1, 0.9);
        return network;
    }

    @Test
    void pcFindsTheSkeletonAndOrientsTheVStructure() throws Exception {
        LearningData data = new LearningData(collider(), 3000);
        PCStructuralLearningOutput output = (PCStructuralLearningOutput) new PCStructuralLearning().learn(data.command(), data.nodes(), new PCStructuralLearningOptions());
        // A and B are marginally independent but both depend on C, so A -> C <- B is the only v-structure;
        // C - D then points away from the collider (C -> D), since D -> C would make a second v-structure.
        assertEquals(3, data.network.getLinks().size());
        assertEquals(3, output.getLinkOutputs().size());
        assertTrue(data.linked("A", "C") && data.linked("B", "C") && data.linked("C", "D"));
    }
}
