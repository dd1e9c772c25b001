/*
 * Builds test data by sampling a known source network into table and pairing it with a new network
 * that has the same observed nodes and no links, which a learner then fills in. The constructor
 * grows table and network in step, one column and one node per observed variable in source order,
 * then a trailing Case column. references(), command() and factory() read table through that
 * column layout, while node() and linked() inspect the links a learner has written into network.
 */
package com.selreto.learning.structure;

import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.Variable;
import com.selreto.VariableValueType;
import com.selreto.data.ColumnValueType;
import com.selreto.data.DataTable;
import com.selreto.data.DataTableDataReaderCommand;
import com.selreto.data.DataTableEvidenceReaderCommandFactory;
import com.selreto.data.DefaultEvidenceReaderCommand;
import com.selreto.data.EvidenceReaderCommand;
import com.selreto.data.EvidenceReaderCommandFactory;
import com.selreto.data.ReaderOptions;
import com.selreto.data.VariableReference;
import com.selreto.data.sampling.DataSampler;
import com.selreto.data.sampling.DataSamplingOptions;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;
import com.selreto.inference.RelevanceTreeInferenceTest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** Data sampled from a known network, read back into a network with the same variables and no links. */
final class LearningData {

    /**
     * Learners write their links into this network, so tests read the learned structure from here
     * as well as from the learner's output.
     */
    final Network network = new Network("learned");
    final DataTable table = new DataTable();

    /** Samples n cases (seed 1) of every variable of source but the hidden ones; one column per variable (state index or value), then a Case number. */
    LearningData(Network source, int n, String... hidden) throws Exception {
        List<Variable> observed = new ArrayList<>();
        for (Node node : source.getNodes()) {
            Variable v = node.getVariables().get(0);
            // Hidden nodes are matched by name and get neither a column nor a node, so their
            // values never reach the data; clusters() hides Z this way.
            if (Arrays.asList(hidden).contains(node.getName())) {
                continue;
            }
            observed.add(v);
            boolean discrete = v.getValueType() == VariableValueType.DISCRETE;
            String[] states = new String[discrete ? v.getStates().size() : 0];
            for (int i = 0; i < states.length; i++) {
                states[i] = v.getStates().get(i).getName();
            }
            network.getNodes().add(discrete ? new Node(node.getName(), states) : new Node(node.getName(), VariableValueType.CONTINUOUS));
            // A discrete column holds the sampled state index as an Integer and a continuous one
            // holds the value as a Double, matching the INDEX and VALUE references that
            // references() builds.
            table.getColumns().add(v.getName(), discrete ? Integer.class : Double.class);
        }
        table.getColumns().add("Case", Integer.class);
        DataSampler sampler = new DataSampler(source);
        Evidence e = new DefaultEvidence(source);
        Random random = new Random(1);
        // One slot per observed variable plus the case number in the last slot; the sprinkler
        // network gives 5 slots.
        Object[] row = new Object[observed.size() + 1];
        for (int c = 0; c < n; c++) {
            sampler.takeSample(e, random, new DataSamplingOptions());
            row[row.length - 1] = c;
            for (int i = 0; i < row.length - 1; i++) {
                Variable v = observed.get(i);
                row[i] = v.getValueType() == VariableValueType.DISCRETE ? (Object) e.getState(v) : (Object) e.get(v);
            }
            // row is refilled for every case, so each case is added as its own copy.
            table.getRows().add(row.clone());
        }
    }

    /** The chain Cloudy -> Rain -> WetGrass with a fourth binary node Sprinkler, a child of Cloudy: a tree. */
    static Network sprinkler() {
        Network network = RelevanceTreeInferenceTest.chain();
        Node sprinkler = new Node("Sprinkler", new String[] {"False", "True"});
        network.getNodes().add(sprinkler);
        network.getLinks().add(new Link(network.getNodes().get("Cloudy"), sprinkler));
        // One row of P(Sprinkler) per Cloudy state: (0.1, 0.9) for the first state and (0.85,
        // 0.15) for the second.
        RelevanceTreeInferenceTest.setTable(sprinkler, 0.1, 0.9, 0.85, 0.15);
        return network;
    }

    List<VariableReference> references() {
        List<VariableReference> references = new ArrayList<>();
        for (Variable v : network.getVariables()) {
            // Each learned variable is bound to the column of the same name; the Case column gets
            // no reference.
            references.add(new VariableReference(v, v.getValueType() == VariableValueType.DISCRETE ? ColumnValueType.INDEX : ColumnValueType.VALUE, v.getName()));
        }
        return references;
    }

    EvidenceReaderCommand command() {
        return new DefaultEvidenceReaderCommand(new DataTableDataReaderCommand(table), references(), new ReaderOptions());
    }

    EvidenceReaderCommandFactory factory() {
        // Unlike command(), this names Case as the column that identifies each case; the search,
        // clustering and hierarchical tests read through this, and the PC, Chow-Liu and feature
        // selection tests read through command().
        return new DataTableEvidenceReaderCommandFactory(table, references(), new ReaderOptions(), "Case");
    }

    List<Node> nodes() {
        return new ArrayList<>(network.getNodes());
    }

    Node node(String name) {
        return network.getNodes().get(name);
    }

    /** True when a link from -> to exists in the learned network. */
    boolean linked(String from, String to) {
        // The check is directed and compares nodes by identity, so tests that accept either
        // orientation call it both ways.
        return node(from).getLinksOut().stream().anyMatch(l -> l.getTo() == node(to));
    }
}
