package com.selreto.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;
import java.util.Collections;
import org.junit.jupiter.api.Test;

class DSeparationTest {

    /** A -> B -> C <- E, B -> D and C -> F: chain A-B-C, fork C-B-D, collider B-C-E. */
    static Network graph() {
        Network network = new Network("graph");
        for (String name : new String[] {"A", "B", "C", "D", "E", "F"}) {
            network.getNodes().add(new Node(name, new String[] {"s0", "s1"}));
        }
        String[][] links = {{"A", "B"}, {"B", "C"}, {"B", "D"}, {"E", "C"}, {"C", "F"}};
        for (String[] link : links) {
            network.getLinks().add(new Link(network.getNodes().get(link[0]), network.getNodes().get(link[1])));
        }
        return network;
    }

    static DSeparationCategory category(String source, String test, String... observed) {
        Network network = graph();
        Evidence evidence = new DefaultEvidence(network);
        for (String name : observed) {
            evidence.setState(network.getVariables().get(name), 0);
        }
        return DSeparation.calculate(network, Collections.singletonList(network.getNodes().get(source)),
                Collections.singletonList(network.getNodes().get(test)), evidence, new DSeparationOptions())
                .getTestResults().get(0).getCategory();
    }

    @Test
    void chainForkAndCollider() {
        // chain A -> B -> C: open, blocked by B
        assertEquals(DSeparationCategory.D_CONNECTED, category("A", "C"));
        assertEquals(DSeparationCategory.D_SEPARATED, category("A", "C", "B"));
        // fork C <- B -> D: open, blocked by B
        assertEquals(DSeparationCategory.D_CONNECTED, category("D", "C"));
        assertEquals(DSeparationCategory.D_SEPARATED, category("D", "C", "B"));
        // collider B -> C <- E: blocked, opened by C
        assertEquals(DSeparationCategory.D_SEPARATED, category("E", "B"));
        assertEquals(DSeparationCategory.D_CONNECTED, category("E", "B", "C"));
    }

    @Test
    void observedTestNodeAndLongerPaths() {
        assertEquals(DSeparationCategory.FULLY_INSTANTIATED, category("A", "C", "C"));
        // E -> C <- B <- A: the collider C observed opens the path while B is unobserved
        assertEquals(DSeparationCategory.D_CONNECTED, category("E", "A", "C"));
        // a collider is also opened by evidence on its child F, but not on D, a child of B only
        assertEquals(DSeparationCategory.D_CONNECTED, category("E", "B", "F"));
        assertEquals(DSeparationCategory.D_SEPARATED, category("E", "B", "D"));
    }
}
