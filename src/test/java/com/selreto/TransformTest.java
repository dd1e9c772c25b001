package com.selreto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selreto.inference.RelevanceTreeInferenceTest;
import org.junit.jupiter.api.Test;

/** Unrolling, decomposition and arc reversal. */
class TransformTest {

    @Test
    void unrollsTwoSliceNetwork() {
        // T -> T (order 1), T -> O, O -> O (order 1); O's order 1 table sorts O(-1), T(0), O(0)
        Network dbn = new Network("dbn");
        Node t = new Node("T", new String[] {"t0", "t1"});
        Node o = new Node("O", new String[] {"o0", "o1"});
        t.setTemporalType(TemporalType.TEMPORAL);
        o.setTemporalType(TemporalType.TEMPORAL);
        dbn.getNodes().add(t);
        dbn.getNodes().add(o);
        dbn.getLinks().add(new Link(t, t, 1));
        dbn.getLinks().add(new Link(t, o));
        dbn.getLinks().add(new Link(o, o, 1));
        RelevanceTreeInferenceTest.setTable(t, 0.6, 0.4);
        Table t1 = t.newDistribution(1).getTable();
        t1.copyFrom(new double[] {0.9, 0.1, 0.2, 0.8});
        t.getDistributions().set(1, t1);
        RelevanceTreeInferenceTest.setTable(o, 0.7, 0.3, 0.1, 0.9);
        Table o1 = o.newDistribution(1).getTable();
        o1.copyFrom(new double[] {0.5, 0.5, 0.4, 0.6, 0.3, 0.7, 0.2, 0.8});
        o.getDistributions().set(1, o1);

        UnrollOutput output = Unroller.unroll(dbn, 3, new UnrollOptions());
        Network unrolled = output.getUnrolled();
        assertEquals(6, unrolled.getNodes().size());
        // slice 0 uses the order 0 tables, slices 1 and 2 the order 1 tables
        Node t0 = output.getUnrolledNode(t, 0);
        Node o2 = output.getUnrolledNode(o, 2);
        assertEquals(0.4, t0.getDistribution().getTable().get(1), 0);
        Node o0 = output.getUnrolledNode(o, 0);
        assertEquals(0.9, o0.getDistribution().getTable().get(t0.getVariables().get(0).getStates().get(1), o0.getVariables().get(0).getStates().get(1)), 0);
        // P(O_2 = o1 | O_1 = o1, T_2 = t0) = o1 at (O(-1) = o1, T = t0, O = o1), sorted row 4 * 1 + 2 * 0 + 1 = 5
        State[] states = {output.getUnrolledNode(o, 1).getVariables().get(0).getStates().get(1),
                output.getUnrolledNode(t, 2).getVariables().get(0).getStates().get(0), o2.getVariables().get(0).getStates().get(1)};
        assertEquals(0.7, o2.getDistribution().getTable().get(states), 0);
        assertNotNull(unrolled.getLinks().find(output.getUnrolledNode(t, 1), output.getUnrolledNode(t, 2)));
        assertEquals(o, output.getDbnNode(o2).getNode());
        assertEquals(2, output.getDbnNode(o2).getTime().intValue());

        // Gaussians and node groups are carried over; A and B sort the other way round in the copy:
        // (a0, b1) is row 2 of NetworkTest.mixed, mean 3
        Network mixed = Unroller.unroll(NetworkTest.mixed(), 2, new UnrollOptions()).getUnrolled();
        CLGaussian gx = (CLGaussian) mixed.getNodes().get("X").getDistribution();
        int row = gx.getTable().getSortedIndex(mixed.getVariables().get("A").getStates().get(0), mixed.getVariables().get("B").getStates().get(1));
        assertEquals(3, gx.getMean(row, 0), 0);
        assertEquals("G", mixed.getNodes().get("M").getGroups().get(0));
    }

    @Test
    void unrolledVariableIsFoundByItsPositionInItsNode() {
        // In NetworkTest.mixed, M2 is the network's fourth variable but the second of node M, and T the fifth but the only one of T
        Network dbn = NetworkTest.mixed();
        UnrollOutput output = Unroller.unroll(dbn, 2, new UnrollOptions());
        Variable m2 = dbn.getVariables().get("M2");
        Variable t = dbn.getVariables().get("T");
        assertEquals(output.getUnrolledNode(m2.getNode(), null).getVariables().get(1), output.getUnrolledVariable(m2, null));
        assertEquals(output.getUnrolledNode(t.getNode(), 1).getVariables().get(0), output.getUnrolledVariable(t, 1));
    }

    @Test
    void decomposesMultiVariableNode() {
        // M = (M1, M2) | X with means (0.5, -1), covariance [[1, 0.2], [0.2, 2]], weights (2, -0.5).
        // Split as M1 | X and M2 | M1, X: M2's weight on M1 = 0.2 / 1, on X = -0.5 - 0.2 * 2 = -0.9,
        // mean -1 - 0.2 * 0.5 = -1.1, variance 2 - 0.2 * 0.2 = 1.96
        Network network = NetworkTest.mixed();
        DecomposeOutput output = Decomposer.decompose(network, new DecomposeOptions());
        Network decomposed = output.getDecomposedNetwork();
        Variable m1 = output.getDecomposedVariable(network.getVariables().get("M1"));
        Variable m2 = output.getDecomposedVariable(network.getVariables().get("M2"));
        Variable x = output.getDecomposedVariable(network.getVariables().get("X"));
        assertEquals(network.getVariables().get("M1"), output.getOriginalVariable(m1));
        CLGaussian g1 = (CLGaussian) m1.getNode().getDistribution();
        assertEquals(0.5, g1.getMean(0, 0), 1e-12);
        assertEquals(1, g1.getVariance(0, 0), 1e-12);
        assertEquals(2, g1.getWeight(0, 0, 0), 1e-12);
        CLGaussian g2 = (CLGaussian) m2.getNode().getDistribution();
        assertEquals(-1.1, g2.getMean(0, 0), 1e-12);
        assertEquals(1.96, g2.getVariance(0, 0), 1e-12);
        assertEquals(0.2, g2.getWeight(0, 0, g2.getSortedContinuousTail().indexOf(m1)), 1e-12);
        assertEquals(-0.9, g2.getWeight(0, 0, g2.getSortedContinuousTail().indexOf(x)), 1e-12);
        assertEquals(network.getNodes().size() + 1, decomposed.getNodes().size());
        // A and B sort the other way round in the new network: (a0, b1) is row 2 of NetworkTest.mixed, mean 3
        CLGaussian gx = (CLGaussian) x.getNode().getDistribution();
        assertEquals(3, gx.getMean(gx.getTable().getSortedIndex(decomposed.getVariables().get("A").getStates().get(0),
                decomposed.getVariables().get("B").getStates().get(1)), 0), 0);
    }

    @Test
    void arcReversalKeepsTheJoint() {
        // Cloudy -> Rain reversed: P(Rain = T) = 0.5 * 0.2 + 0.5 * 0.8 = 0.5,
        // P(Cloudy = T | Rain = T) = 0.5 * 0.8 / 0.5 = 0.8; WetGrass keeps its table
        Network network = RelevanceTreeInferenceTest.chain();
        Node cloudy = network.getNodes().get("Cloudy");
        Node rain = network.getNodes().get("Rain");
        ArcReversal.reverse(network.getLinks().find(cloudy, rain));
        assertNull(network.getLinks().find(cloudy, rain));
        assertNotNull(network.getLinks().find(rain, cloudy));
        assertEquals(0.5, rain.getDistribution().getTable().get(1), 1e-12);
        Table c = cloudy.getDistribution().getTable();
        assertEquals(0.8, c.get(rain.getVariables().get(0).getStates().get(1), cloudy.getVariables().get(0).getStates().get(1)), 1e-12);
        assertEquals(0.2, c.get(rain.getVariables().get(0).getStates().get(0), cloudy.getVariables().get(0).getStates().get(1)), 1e-12);
        assertEquals(0.9, network.getNodes().get("WetGrass").getDistribution().getTable().get(0), 0);

        // a reversal that would give a continuous parent of a discrete child, or on a temporal node, is refused
        Network mixed = NetworkTest.mixed();
        assertThrows(RuntimeException.class, () -> ArcReversal.reverse(mixed.getLinks().get(0)));
        assertThrows(RuntimeException.class, () -> ArcReversal.reverse(mixed.getLinks().get(2)));
    }
}
