/*
 * Exercises Network across a network that mixes discrete, conditional Gaussian, multi-variable and
 * temporal nodes. Covered are change notifications, refusal of bad tables, cycles and covariances,
 * and independent copies. Topological order, parameter counts, saving, and the rules for names,
 * links and temporal orders are covered too. mixed() builds fresh objects on every call and is
 * shared by several tests. Others start from RelevanceTreeInferenceTest.chain(), a binary Cloudy,
 * Rain, WetGrass chain, or from XmlTest.full(). Each test builds its own network, so nothing
 * passes between tests.
 */
package com.selreto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selreto.inference.RelevanceTreeInferenceTest;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class NetworkTest {

    /**
     * A, B (discrete) -> X (continuous) -> M (multi-variable: M1, M2 continuous), and a temporal
     * node T with a self link of order 1; a node group and custom properties on network, node and
     * link. B is created before A but added after it, so a copy sorts A and B the other way round.
     */
    static Network mixed() {
        Network network = new Network("mixed");
        Node b = new Node("B", new String[] {"b0", "b1"});
        Node a = new Node("A", new String[] {"a0", "a1"});
        Node x = new Node("X", VariableValueType.CONTINUOUS);
        Node m = new Node("M", new Variable("M1", VariableValueType.CONTINUOUS), new Variable("M2", VariableValueType.CONTINUOUS));
        Node t = new Node("T", new String[] {"t0", "t1"});
        t.setTemporalType(TemporalType.TEMPORAL);
        // Adding in the order A, X, M, T, B puts M at index 2 and B last, although B was created
        // first.
        for (Node node : new Node[] {a, x, m, t, b}) {
            network.getNodes().add(node);
        }
        // With B's link added last, X ends with discrete parents A and B.
        network.getLinks().add(new Link(a, x));
        network.getLinks().add(new Link(x, m));
        network.getLinks().add(new Link(t, t, 1));
        network.getLinks().add(new Link(b, x));
        network.getNodeGroups().add(new NodeGroup("G"));
        m.getGroups().add("G");
        network.getCustomProperties().add(new CustomProperty("author", "me"));
        m.getCustomProperties().add(new CustomProperty("colour", "red"));
        // Link index 1 is X to M, the second link added.
        network.getLinks().get(1).getCustomProperties().add(new CustomProperty("kind", "causal"));

        RelevanceTreeInferenceTest.setTable(a, 0.3, 0.7);
        RelevanceTreeInferenceTest.setTable(b, 0.5, 0.5);
        // X | B, A: row r (= 2 * b + a) has mean r + 1 and variance 2 * r + 1
        CLGaussian gx = (CLGaussian) x.newDistribution();
        // Binary A and B give 2 * 2 = 4 rows; e.g. r = 3 (a1, b1) has mean 4 and variance 7.
        for (int r = 0; r < 4; r++) {
            gx.setMean(r, 0, r + 1);
            gx.setVariance(r, 0, 2 * r + 1);
        }
        x.setDistribution(gx);
        // X was created before M1, so the tail X sorts before the heads
        CLGaussian gm = (CLGaussian) m.newDistribution();
        // Head positions are looked up because heads are kept in sorted order; every setter below
        // addresses M1 and M2 through m1 and m2.
        int m1 = gm.getSortedContinuousHead().indexOf(m.getVariables().get("M1"));
        int m2 = gm.getSortedContinuousHead().indexOf(m.getVariables().get("M2"));
        gm.setMean(0, m1, 0.5);
        gm.setMean(0, m2, -1);
        gm.setVariance(0, m1, 1);
        gm.setVariance(0, m2, 2);
        // With variances 1 and 2, covariance 0.2 gives determinant 1 * 2 - 0.04 = 1.96 > 0, so the
        // covariance matrix is accepted.
        gm.setCovariance(0, m1, m2, 0.2);
        // Tail index 0 is X, the only continuous tail, so in row 0 M1 has mean 0.5 + 2 X and M2
        // has mean -1 - 0.5 X.
        gm.setWeight(0, m1, 0, 2);
        gm.setWeight(0, m2, 0, -0.5);
        m.setDistribution(gm);
        RelevanceTreeInferenceTest.setTable(t, 0.6, 0.4);
        // T's self link of order 1 gives its order-1 table 2 * 2 = 4 entries, stored under key 1
        // next to the order-0 table.
        Table t1 = t.newDistribution(1).getTable();
        t1.copyFrom(new double[] {0.9, 0.1, 0.2, 0.8});
        t.getDistributions().set(1, t1);
        return network;
    }

    /**
     * The six variables are A, B, X, M1, M2 and T. Link index 2 is T's self link, and index 1 is
     * the only link into M. M's Gaussian sorts three variables: the tail X and the heads M1 and
     * M2.
     */
    @Test
    void buildsMixedTemporalNetwork() {
        Network network = mixed();
        Node m = network.getNodes().get("M");
        assertEquals("M", network.getNodes().get(2).getName());
        assertEquals(6, network.getVariables().size());
        assertEquals(1, network.getLinks().get(2).getTemporalOrder());
        assertSame(network.getLinks().get(1), m.getLinksIn().get(0));
        assertEquals(1, network.getNodes().get("T").getDistributions().getMaxTemporalOrder());
        assertEquals(0.8, network.getNodes().get("T").getDistributions().get(1).getTable().get(3), 0);
        CLGaussian gm = (CLGaussian) m.getDistribution();
        assertEquals(3, gm.getSortedVariables().size());
        assertEquals(2, gm.getWeight(0, gm.getSortedContinuousHead().indexOf(m.getVariables().get("M1")), 0), 0);
        // groups and custom properties are read back after copy and XML (copyIsIndependent..., XmlTest)
    }

    /**
     * The monitor logs collection events only when endEdit is set, but logs every distribution or
     * noisy event. The expected list therefore fixes an order: a node's variable is reported
     * before the node itself, and a new link first resets WetGrass's distribution, then reports
     * the link.
     */
    @Test
    void monitorsSeeEveryKindOfChange() {
        Network network = RelevanceTreeInferenceTest.chain();
        List<String> events = new ArrayList<String>();
        NetworkMonitor monitor = new NetworkMonitor() {
            public void nodeCollectionChange(int index, Node newItem, Node oldItem, CollectionAction action, boolean endEdit) {
                if (endEdit) events.add("node " + action + " " + newItem.getName());
            }
            public void variableCollectionChange(int index, Variable newItem, Variable oldItem, CollectionAction action, boolean endEdit) {
                if (endEdit) events.add("variable " + action + " " + newItem.getName());
            }
            public void linkCollectionChange(int index, Link newItem, Link oldItem, CollectionAction action, boolean endEdit) {
                if (endEdit) events.add("link " + action + " " + newItem.getTo().getName());
            }
            public void statesCollectionChange(Variable variable, int index, State newItem, State oldItem, CollectionAction action, boolean endEdit) {
                if (endEdit) events.add("state " + action + " " + newItem.getName());
            }
            public void distributionChanged(Node node, NodeDistributionKey key, NodeDistributionKind kind, Distribution newItem, Distribution oldItem) {
                events.add("distribution " + node.getName());
            }
            public void noisyNodeTypeChanged(Node node, NoisyType newNoisyType, NoisyType oldNoisyType) {
                events.add("noisy " + newNoisyType);
            }
            public void noisyOrderChanged(Link link, NoisyOrder newNoisyOrder, NoisyOrder oldNoisyOrder) {
                events.add("order " + newNoisyOrder);
            }
        };
        network.addMonitor(monitor);
        Node d = new Node("D", new String[] {"d0", "d1"});
        network.getNodes().add(d);
        Link link = new Link(d, network.getNodes().get("WetGrass"));
        network.getLinks().add(link);
        d.getVariables().get(0).getStates().add(new State("d2"));
        RelevanceTreeInferenceTest.setTable(d, 0.2, 0.3, 0.5);
        d.getVariables().add(new Variable("E", new String[] {"e0", "e1"}));
        d.getDistributionOptions().setNoisyType(NoisyType.NOISY_OR_MAX);
        link.setNoisyOrder(NoisyOrder.DESCENDING);
        // With the monitor removed, adding F raises nothing, which is why F is absent from the
        // list.
        network.removeMonitor(monitor);
        network.getNodes().add(new Node("F", 2));
        // a new node brings its variable; a new parent or variable resets the child's distribution
        assertEquals(Arrays.asList("variable INSERT D", "node INSERT D", "distribution WetGrass", "link INSERT WetGrass",
                "state INSERT d2", "distribution D", "variable INSERT E", "distribution D", "noisy NOISY_OR_MAX",
                "order DESCENDING"), events);
    }

    @Test
    void validationRefusesCycleBadTableAndNonSpdCovariance() {
        Network network = RelevanceTreeInferenceTest.chain();
        network.validate(new ValidationOptions());
        assertTrue(network.isDag());
        Node cloudy = network.getNodes().get("Cloudy");
        Table bad = cloudy.newDistribution().getTable();
        // 0.5 + 0.6 = 1.1 is not a distribution over two states, so setDistribution throws.
        bad.copyFrom(new double[] {0.5, 0.6});
        assertThrows(InvalidNetworkException.class, () -> cloudy.setDistribution(bad));
        // WetGrass to Cloudy closes the cycle Cloudy, Rain, WetGrass, Cloudy; the link is
        // accepted, but isDag and validate detect the cycle.
        network.getLinks().add(new Link(network.getNodes().get("WetGrass"), cloudy));
        assertFalse(network.isDag());
        assertThrows(InvalidNetworkException.class, () -> network.validate(new ValidationOptions()));
        // a node linking to itself at order zero is a cycle too, and so is a pair linked both ways
        Network single = new Network("s");
        Node s = new Node("S", 2);
        single.getNodes().add(s);
        single.getLinks().add(new Link(s, s));
        assertFalse(single.isDag());
        Network pair = new Network("p");
        Node p = new Node("P", 2);
        Node q = new Node("Q", 2);
        pair.getNodes().add(p);
        pair.getNodes().add(q);
        pair.getLinks().add(new Link(p, q));
        // Adding Q to P beside P to Q would be refused, as the link rules below show, so the
        // reverse link is passed to Dag.isDag as an extra link instead.
        assertFalse(Dag.isDag(pair, null, Arrays.asList(new Link(q, p))));

        Node m = mixed().getNodes().get("M");
        // A copy is edited and offered to setDistribution, which must throw; indices 0 and 1 are
        // raw head positions here.
        CLGaussian g = (CLGaussian) m.getDistribution().copy();
        // variances 1 and 2 with covariance 2: determinant 1 * 2 - 4 < 0
        g.setCovariance(0, 0, 1, 2);
        assertThrows(InvalidNetworkException.class, () -> m.setDistribution(g));
    }

    @Test
    void copyIsIndependentAndKeepsGaussians() {
        Network network = XmlTest.full();
        Network copy = network.copy();
        Node m = copy.getNodes().get("M");
        assertNotSame(network.getNodes().get("M"), m);
        assertEquals(5, copy.getLinks().size());
        assertEquals(1, copy.getLinks().get(2).getTemporalOrder());
        assertEquals("red", m.getCustomProperties().get("colour").getValue());
        CLGaussian gm = (CLGaussian) m.getDistribution();
        int m1 = gm.getSortedContinuousHead().indexOf(m.getVariables().get("M1"));
        int m2 = gm.getSortedContinuousHead().indexOf(m.getVariables().get("M2"));
        assertEquals(-1, gm.getMean(0, m2), 0);
        assertEquals(0.2, gm.getCovariance(0, m1, m2), 0);
        assertEquals(-0.5, gm.getWeight(0, m2, 0), 0);
        // (a0, b1) is row 2 of the original (B sorts first): mean 3, variance 5
        CLGaussian gx = (CLGaussian) copy.getNodes().get("X").getDistribution();
        // The row is found by states because the copy sorts A and B the other way round; by
        // mixed()'s rule, row 2 has mean 2 + 1 = 3 and variance 2 * 2 + 1 = 5.
        int row = gx.getTable().getSortedIndex(copy.getVariables().get("A").getStates().get(0), copy.getVariables().get("B").getStates().get(1));
        assertEquals(3, gx.getMean(row, 0), 0);
        assertEquals(5, gx.getVariance(row, 0), 0);
        Node n = copy.getNodes().get("N");
        assertEquals(NoisyOrder.DESCENDING, n.getLinksIn().get(0).getNoisyOrder());
        assertEquals(0.1, n.getDistributions().get(new NodeDistributionKey(n)).getTable().get(1), 0);
        Node e = copy.getNodes().get("E");
        assertEquals(0.5, e.getDistribution().getTable().get(1), 1e-12);

        // Removing M and E and renaming A in the copy must leave the original with 7 nodes, 5
        // links, first node A and E's table unchanged.
        copy.getNodes().remove(m);
        copy.getNodes().remove(e);
        copy.getNodes().get("A").setName("A2");
        assertEquals(7, network.getNodes().size());
        assertEquals("A", network.getNodes().get(0).getName());
        assertEquals(5, network.getLinks().size());
        assertEquals(0.5, network.getNodes().get("E").getDistribution().getTable().get(1), 1e-12);
    }

    @Test
    void topologicalOrderPutsParentsFirst() {
        // Cloudy -> Rain -> WetGrass, added in reverse order
        Network network = RelevanceTreeInferenceTest.chain();
        Network reversed = new Network("r");
        // Copies are added as WetGrass, Rain, Cloudy, so insertion order is the reverse of the
        // chain and sort has to reorder them.
        for (int i = 2; i >= 0; i--) {
            reversed.getNodes().add(network.getNodes().get(i).copy());
        }
        reversed.getLinks().add(new Link(reversed.getNodes().get("Rain"), reversed.getNodes().get("WetGrass")));
        reversed.getLinks().add(new Link(reversed.getNodes().get("Cloudy"), reversed.getNodes().get("Rain")));
        Node[] order = TopologicalSort.sort(reversed);
        assertEquals("Cloudy Rain WetGrass", order[0].getName() + " " + order[1].getName() + " " + order[2].getName());
        TopologicalSortNodeInfo[] info = TopologicalSort.sortWithDepth(reversed);
        // WetGrass sits two links below Cloudy, so its minimum depth is 2.
        assertEquals(2, info[2].getMinDepth());
    }

    @Test
    void parameterCountIsFreeParameters() {
        // Binary chain: 1 + 2 * 1 + 2 * 1 = 5
        assertEquals(5, ParameterCounter.getParameterCount(RelevanceTreeInferenceTest.chain()), 0);
        // X | A, B: 4 rows * (mean + variance) = 8
        assertEquals(8, ParameterCounter.getParameterCount(mixed().getNodes().get("X"), 0), 0);
    }

    @Test
    void saveToFileIsRefusedButStreamsWork() throws Exception {
        Network network = RelevanceTreeInferenceTest.chain();
        // Saving to a file name throws with the trial message, while saving to a stream succeeds
        // and writes the node names.
        Exception e = assertThrows(Exception.class, () -> network.save("never.xml"));
        assertEquals("The trial version does not support saving networks.", e.getMessage());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        network.save(out);
        assertTrue(out.toString("UTF-8").contains("WetGrass"));
        Network.validateTrialSession();
    }

    @Test
    void namesLinksAndTemporalOrdersFollowTheRules() {
        Network network = RelevanceTreeInferenceTest.chain();
        Node cloudy = network.getNodes().get("Cloudy");
        Node rain = network.getNodes().get("Rain");
        // duplicate node and variable names
        assertThrows(IllegalArgumentException.class, () -> network.getNodes().add(new Node("Rain", 2)));
        assertThrows(IllegalArgumentException.class, () -> network.getNodes().add(new Node("N", new Variable("Cloudy", 2))));
        // a link twice (either way round), a link to a node of another network, continuous parent of a discrete child
        assertThrows(IllegalStateException.class, () -> network.getLinks().add(new Link(cloudy, rain)));
        assertThrows(IllegalStateException.class, () -> network.getLinks().add(new Link(rain, cloudy)));
        assertThrows(IllegalStateException.class, () -> network.getLinks().add(new Link(cloudy, new Node("Z", 2))));
        Node x = new Node("X", VariableValueType.CONTINUOUS);
        network.getNodes().add(x);
        // A continuous parent of a discrete child throws IllegalArgumentException, unlike the link
        // checks above, which throw IllegalStateException.
        assertThrows(IllegalArgumentException.class, () -> network.getLinks().add(new Link(x, rain)));
        // temporal orders: never negative; one link per order; distributions only up to the highest link order
        Node t = new Node("T", 2);
        t.setTemporalType(TemporalType.TEMPORAL);
        network.getNodes().add(t);
        assertThrows(IllegalArgumentException.class, () -> new Link(t, t, -1));
        // An order-2 self link is accepted; a second link at order 2 is refused, but order 1 can
        // still be added.
        network.getLinks().add(new Link(t, t, 2));
        assertThrows(IllegalStateException.class, () -> network.getLinks().add(new Link(t, t, 2)));
        network.getLinks().add(new Link(t, t, 1));
        // The highest link order, 2, bounds the distributions, so asking for order 3 throws.
        assertEquals(2, t.getDistributions().getMaxTemporalOrder());
        assertThrows(IllegalArgumentException.class, () -> t.newDistribution(3));
        // a temporal node with two INITIAL parents keeps its order-1 distribution while one is left
        Node u = new Node("U", 2);
        u.setTemporalType(TemporalType.TEMPORAL);
        network.getNodes().add(u);
        for (String name : new String[] {"I1", "I2"}) {
            Node initial = new Node(name, 2);
            initial.setTemporalType(TemporalType.INITIAL);
            network.getNodes().add(initial);
            network.getLinks().add(new Link(initial, u));
        }
        // Removing the I2 link leaves I1 as U's only INITIAL parent, and an order-1 table can
        // still be set on U.
        network.getLinks().remove(network.getLinks().find(network.getNodes().get("I2"), u));
        Table u1 = u.newDistribution(1).getTable();
        u1.copyFrom(new double[] {0.9, 0.1, 0.2, 0.8});
        u.getDistributions().set(1, u1);
        // a function or utility variable must be alone in its node
        Node v = new Node("V", VariableValueType.CONTINUOUS);
        // V already holds a continuous variable, so adding a utility variable to it throws.
        assertThrows(UnsupportedOperationException.class,
                () -> v.getVariables().add(new Variable("W", VariableValueType.CONTINUOUS, VariableKind.UTILITY)));
    }
}
