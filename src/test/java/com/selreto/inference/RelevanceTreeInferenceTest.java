package com.selreto.inference;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.Table;
import org.junit.jupiter.api.Test;

public class RelevanceTreeInferenceTest {

    public static void setTable(Node node, double... values) {
        Table table = node.newDistribution().getTable();
        table.copyFrom(values);
        node.setDistribution(table);
    }

    /** Cloudy -> Rain -> WetGrass, all binary. */
    public static Network chain() {
        Network network = new Network("chain");
        Node cloudy = new Node("Cloudy", new String[] {"False", "True"});
        Node rain = new Node("Rain", new String[] {"False", "True"});
        Node wet = new Node("WetGrass", new String[] {"False", "True"});
        network.getNodes().add(cloudy);
        network.getNodes().add(rain);
        network.getNodes().add(wet);
        network.getLinks().add(new Link(cloudy, rain));
        network.getLinks().add(new Link(rain, wet));
        setTable(cloudy, 0.5, 0.5);
        setTable(rain, 0.8, 0.2, 0.2, 0.8);
        setTable(wet, 0.9, 0.1, 0.1, 0.9);
        return network;
    }

    @Test
    void hardEvidenceGivesTheHandComputedPosterior() throws Exception {
        Network network = chain();
        RelevanceTreeInference inference = new RelevanceTreeInference(network);
        DefaultEvidence evidence = new DefaultEvidence(network);
        evidence.setState(network.getVariables().get("WetGrass").getStates().get("True"));
        inference.setEvidence(evidence);
        Table cloudy = new Table(network.getVariables().get("Cloudy"));
        inference.getQueryDistributions().add(cloudy);

        inference.query(new RelevanceTreeQueryOptions(), new RelevanceTreeQueryOutput());

        // P(C=T | W=T) = 0.5 * (0.2 * 0.1 + 0.8 * 0.9) / 0.5 = 0.74
        assertEquals(0.74, cloudy.get(1), 1e-12);
        assertEquals(0.26, cloudy.get(0), 1e-12);
    }
}
