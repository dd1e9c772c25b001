package com.selreto.learning.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.TemporalType;
import com.selreto.data.ColumnValueType;
import com.selreto.data.DataTable;
import com.selreto.data.DataTableDataReaderCommand;
import com.selreto.data.DefaultEvidenceReaderCommand;
import com.selreto.data.EvidenceReaderCommand;
import com.selreto.data.ReaderOptions;
import com.selreto.data.TemporalReaderOptions;
import com.selreto.data.TimeValueType;
import com.selreto.data.VariableReference;
import com.selreto.inference.RelevanceTreeInferenceTest;
import java.util.ArrayList;
import java.util.Arrays;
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

    @Test
    void pcCountsEachCaseOnceInTimeSeriesData() throws Exception {
        // 30 cases of A and B, each with a series of 20 times of X, which flips at each time
        Network network = new Network("series");
        Node x = new Node("X", new String[] {"F", "T"});
        x.setTemporalType(TemporalType.TEMPORAL);
        Node a = new Node("A", new String[] {"F", "T"}), b = new Node("B", new String[] {"F", "T"});
        network.getNodes().add(x);
        network.getNodes().add(a);
        network.getNodes().add(b);
        DataTable cases = new DataTable(), series = new DataTable();
        cases.getColumns().add("Case", Integer.class);
        cases.getColumns().add("A", Integer.class);
        cases.getColumns().add("B", Integer.class);
        series.getColumns().add("Case", Integer.class);
        series.getColumns().add("T", Integer.class);
        series.getColumns().add("X", Integer.class);
        for (int c = 0; c < 30; c++) {
            cases.getRows().add(new Object[] {c, c % 2, c < 18 ? c % 2 : 1 - c % 2});
            for (int t = 0; t < 20; t++) {
                series.getRows().add(new Object[] {c, t, (c + t) % 2});
            }
        }
        EvidenceReaderCommand command = new DefaultEvidenceReaderCommand(
                new DataTableDataReaderCommand(cases), Arrays.asList(reference(a), reference(b)), new ReaderOptions("Case"),
                new DataTableDataReaderCommand(series), Arrays.asList(reference(x)), new TemporalReaderOptions("Case", "T", TimeValueType.INDEX));
        new PCStructuralLearning().learn(command, new ArrayList<>(network.getNodes()), new PCStructuralLearningOptions());
        // X(t-1) -> X(t) is found; A and B agree in 18 of 30 cases (G = 1.2, p = 0.27) and stay apart,
        // as each case counts once and not once per time
        assertEquals(1, network.getLinks().size());
        assertTrue(x.getLinksOut().stream().anyMatch(l -> l.getTo() == x));
    }

    static VariableReference reference(Node node) {
        return new VariableReference(node.getVariables().get(0), ColumnValueType.INDEX, node.getName());
    }
}
