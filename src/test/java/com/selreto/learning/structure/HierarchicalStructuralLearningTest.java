package com.selreto.learning.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.VariableValueType;
import com.selreto.inference.RelevanceTreeInferenceTest;
import org.junit.jupiter.api.Test;

class HierarchicalStructuralLearningTest {

    /** Hidden G (none 0.4, x 0.3, y 0.3) -> continuous X1..X3, Y1..Y3, all N(0, 1) but the X's N(5, 1) when G = x and the Y's when G = y. */
    static Network groups() {
        Network network = new Network("groups");
        Node g = new Node("G", new String[] {"none", "x", "y"});
        network.getNodes().add(g);
        RelevanceTreeInferenceTest.setTable(g, 0.4, 0.3, 0.3);
        for (String name : new String[] {"X1", "X2", "X3", "Y1", "Y2", "Y3"}) {
            Node v = new Node(name, VariableValueType.CONTINUOUS);
            network.getNodes().add(v);
            network.getLinks().add(new Link(g, v));
            boolean x = name.startsWith("X");
            RelevanceTreeInferenceTest.setGaussian(v, 0, 1, x ? 5 : 0, 1, x ? 0 : 5, 1);
        }
        return network;
    }

    /** The single parent of a node. */
    static Node parent(LearningData data, String name) {
        assertEquals(1, data.node(name).getLinksIn().size());
        return data.node(name).getLinksIn().get(0).getFrom();
    }

    @Test
    void hierarchicalGroupsTheVariablesUnderOneLatentNodePerGroup() throws Exception {
        LearningData data = new LearningData(groups(), 500, "G");
        HierarchicalStructuralLearningOptions options = new HierarchicalStructuralLearningOptions();
        options.setMaximumLevels(1);
        HierarchicalStructuralLearningOutput output = (HierarchicalStructuralLearningOutput) new HierarchicalStructuralLearning().learn(data.factory(), data.nodes(), options);
        // level 1 clusters all six into the 3 states of G; the X's move furthest from their marginal in state x and
        // the Y's in state y, so they form two groups, and each group gets its own latent parent with 2 states (shifted or not).
        assertEquals(6, output.getLinkOutputs().size());
        Node x = parent(data, "X1"), y = parent(data, "Y1");
        assertNotSame(x, y);
        assertSame(x, parent(data, "X2"));
        assertSame(x, parent(data, "X3"));
        assertSame(y, parent(data, "Y2"));
        assertSame(y, parent(data, "Y3"));
        assertEquals(2, x.getVariables().get(0).getStates().size());
        assertEquals(2, y.getVariables().get(0).getStates().size());
    }
}
