/*
 * Builds a three-node discrete chain with conditional tables, enters WetGrass = True as hard
 * evidence, runs relevance tree inference and prints the posteriors of Cloudy and Rain. The query
 * tables are registered with the engine before query() runs, and they are read only after it
 * returns.
 */
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.State;
import com.selreto.Table;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.RelevanceTreeInference;
import com.selreto.inference.RelevanceTreeQueryOptions;
import com.selreto.inference.RelevanceTreeQueryOutput;

/**
 * Builds the chain Cloudy -> Rain -> WetGrass, observes WetGrass = True and prints the posterior
 * marginals computed by the relevance tree engine.
 * Run from the project root after `mvn -B compile`:
 *     java -cp target/classes examples/Posteriors.java
 */
public class Posteriors {
    private static void setTable(Node node, double... values) {
        // A fresh distribution is requested only to obtain a table of the right shape. The values
        // are then copied into it in row order and set back on the node.
        Table table = node.newDistribution().getTable();
        table.copyFrom(values);
        node.setDistribution(table);
    }

    public static void main(String[] args) throws Exception {
        Network network = new Network("Example");
        Node cloudy = new Node("Cloudy", new String[] {"False", "True"});
        Node rain = new Node("Rain", new String[] {"False", "True"});
        Node wet = new Node("WetGrass", new String[] {"False", "True"});
        network.getNodes().add(cloudy);
        network.getNodes().add(rain);
        network.getNodes().add(wet);
        network.getLinks().add(new Link(cloudy, rain));
        network.getLinks().add(new Link(rain, wet));

        setTable(cloudy, 0.5, 0.5);
        // rows: parent state, then child state (the child varies fastest)
        setTable(rain, 0.8, 0.2, 0.2, 0.8);
        // The row for Rain = False gives P(WetGrass = False) = 0.9, and the row for Rain = True
        // gives P(WetGrass = True) = 0.9.
        setTable(wet, 0.9, 0.1, 0.1, 0.9);

        RelevanceTreeInference inference = new RelevanceTreeInference(network);
        DefaultEvidence evidence = new DefaultEvidence(network);
        // Index 1 is "True" because the states were declared in the order {"False", "True"}.
        evidence.setState(wet.getVariables().get(0).getStates().get(1));
        inference.setEvidence(evidence);
        Node[] queried = {cloudy, rain};
        Table[] tables = new Table[queried.length];
        for (int i = 0; i < queried.length; i++) {
            // Each table covers only the queried node's own variable; query() fills it.
            tables[i] = new Table(queried[i].getVariables().get(0));
            inference.getQueryDistributions().add(tables[i]);
        }
        RelevanceTreeQueryOutput output = new RelevanceTreeQueryOutput();
        inference.query(new RelevanceTreeQueryOptions(), output);

        System.out.println("Evidence: WetGrass = True");
        for (int i = 0; i < queried.length; i++) {
            for (State state : queried[i].getVariables().get(0).getStates()) {
                System.out.printf("P(%s = %s | e) = %.4f%n", queried[i].getName(), state.getName(), tables[i].get(state));
            }
        }
    }
}
