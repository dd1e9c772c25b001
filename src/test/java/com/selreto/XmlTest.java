/*
 * Builds one network with Gaussian, temporal, noisy and expression-driven nodes, writes it with
 * saveToString, reads it back with loadFromString and checks each kind of content survived. The
 * checks cover means, variances, covariances, weights, the order-1 link and table, noisy type,
 * order and tables, expression text and its generated table, custom properties and groups. The
 * second test edits the XML text before loading to see how the status attribute decides whether an
 * expression's table is rebuilt.
 */
package com.selreto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class XmlTest {

    /** NetworkTest.mixed() plus a noisy node N (parent A, descending) and a node E whose table is an expression. */
    static Network full() {
        // full() adds no custom properties or groups, so the "author", "colour", "kind" and "G"
        // values checked later come from NetworkTest.mixed.
        Network network = NetworkTest.mixed();
        Node a = network.getNodes().get("A");
        Node n = new Node("N", new String[] {"n0", "n1"});
        Node e = new Node("E", new String[] {"e0", "e1"});
        network.getNodes().add(n);
        network.getNodes().add(e);
        network.getLinks().add(new Link(a, n));
        // Index 4 is taken as the A → N link just added; this relies on it sitting at that
        // position in the link list.
        network.getLinks().get(4).setNoisyOrder(NoisyOrder.DESCENDING);
        n.getDistributionOptions().setNoisyType(NoisyType.NOISY_OR_MAX);
        // The table is created for the key of parent A, filled, and then stored back with set
        // under the same key.
        Table parent = n.newDistribution(new NodeDistributionKey(a)).getTable();
        // descending: the last parent state a1 is the one with no effect, its row is (1, 0)
        parent.copyFrom(new double[] {0.25, 0.75, 1, 0});
        n.getDistributions().set(new NodeDistributionKey(a), parent);
        // The key of N itself holds the table named leak, (0.9, 0.1).
        Table leak = n.newDistribution(new NodeDistributionKey(n)).getTable();
        leak.copyFrom(new double[] {0.9, 0.1});
        n.getDistributions().set(new NodeDistributionKey(n), leak);
        // The expression gives 1.0 to every state, and NORMALIZE spreads that to 0.5 each over E's
        // two states.
        e.getDistributions().getExpressions().set(new NodeDistributionKey(), NodeDistributionKind.PROBABILITY,
                new TableExpression("return 1.0;", ExpressionReturnType.DOUBLE, TableExpressionNormalization.NORMALIZE));
        return network;
    }

    @Test
    void roundTripKeepsEverything() throws Exception {
        Network loaded = new Network();
        loaded.loadFromString(full().saveToString());

        Node x = loaded.getNodes().get("X");
        CLGaussian gx = (CLGaussian) x.getDistribution();
        // (a1, b1) is row 3 in NetworkTest.mixed: mean 4, variance 7
        int row = gx.getTable().getSortedIndex(loaded.getVariables().get("A").getStates().get(1), loaded.getVariables().get("B").getStates().get(1));
        assertEquals(4, gx.getMean(row, 0), 0);
        assertEquals(7, gx.getVariance(row, 0), 0);
        Node m = loaded.getNodes().get("M");
        CLGaussian gm = (CLGaussian) m.getDistribution();
        // Head positions of M1 and M2 are found by lookup for the same reason before means and
        // covariances are read.
        int m1 = gm.getSortedContinuousHead().indexOf(m.getVariables().get("M1"));
        int m2 = gm.getSortedContinuousHead().indexOf(m.getVariables().get("M2"));
        assertEquals(0.5, gm.getMean(0, m1), 0);
        assertEquals(0.2, gm.getCovariance(0, m2, m1), 0);
        // The weight of head M2 on tail position 0.
        assertEquals(-0.5, gm.getWeight(0, m2, 0), 0);

        Node t = loaded.getNodes().get("T");
        assertEquals(1, loaded.getLinks().find(t, t, 1).getTemporalOrder());
        // Index 2 of T's order-1 table.
        assertEquals(0.2, t.getDistributions().get(1).getTable().get(2), 0);

        Node n = loaded.getNodes().get("N");
        assertEquals(NoisyType.NOISY_OR_MAX, n.getDistributionOptions().getNoisyType());
        assertEquals(NoisyOrder.DESCENDING, n.getLinksIn().get(0).getNoisyOrder());
        // Index 1 of the per-A table is the (a0, n1) cell, 0.75.
        assertEquals(0.75, n.getDistributions().get(new NodeDistributionKey(loaded.getNodes().get("A"))).getTable().get(1), 0);
        assertEquals(0.1, n.getDistributions().get(new NodeDistributionKey(n)).getTable().get(1), 0);

        Node e = loaded.getNodes().get("E");
        assertEquals("return 1.0;", ((TableExpression) e.getDistributions().getExpressions().get(0)).getText());
        // The table rebuilt from the expression after loading: 1.0 normalized over two states.
        assertEquals(0.5, e.getDistribution().getTable().get(0), 1e-12);

        assertEquals("me", loaded.getCustomProperties().get("author").getValue());
        assertEquals("red", m.getCustomProperties().get("colour").getValue());
        assertEquals("causal", m.getLinksIn().get(0).getCustomProperties().get("kind").getValue());
        assertEquals("G", m.getGroups().get(0));
        assertEquals("G", loaded.getNodeGroups().get(0).getName());
    }

    @Test
    void expressionWithoutStatusIsGeneratedAndNullStatusIsNot() throws Exception {
        Network network = full();
        String xml = network.saveToString();
        Network loaded = new Network();
        // Without a status attribute, the table is still generated from the expression.
        loaded.loadFromString(xml.replace(" status=\"generated\"", ""));
        // return 1.0 normalized over two states
        assertEquals(0.5, loaded.getNodes().get("E").getDistribution().getTable().get(1), 1e-12);
        // The same Network is loaded a second time. With status "null", E ends up with no
        // distribution at all.
        loaded.loadFromString(xml.replace("status=\"generated\"", "status=\"null\""));
        assertEquals(null, loaded.getNodes().get("E").getDistribution());
    }
}
