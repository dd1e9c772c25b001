package com.selreto.inference;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selreto.CLGaussian;
import com.selreto.Cancellation;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.NoisyType;
import com.selreto.State;
import com.selreto.Table;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableKind;
import com.selreto.VariableValueType;
import java.util.Arrays;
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

    /** Cloudy (0.1, 0.9) -> Rain, an initial node, with Rain | Cloudy as in the chain. */
    public static Network contemporalParentOfAnInitialNode() {
        Network network = new Network("initial");
        Node cloudy = new Node("Cloudy", new String[] {"False", "True"});
        Node rain = new Node("Rain", new String[] {"False", "True"});
        rain.setTemporalType(TemporalType.INITIAL);
        network.getNodes().add(cloudy);
        network.getNodes().add(rain);
        network.getLinks().add(new Link(cloudy, rain));
        setTable(cloudy, 0.1, 0.9);
        setTable(rain, 0.8, 0.2, 0.2, 0.8);
        return network;
    }

    /** Sets a Gaussian with no continuous parent: one (mean, variance) pair per discrete parent row. */
    public static void setGaussian(Node node, double... meanVariance) {
        CLGaussian gaussian = (CLGaussian) node.newDistribution();
        for (int row = 0; row < meanVariance.length / 2; row++) {
            gaussian.setMean(row, 0, meanVariance[2 * row]);
            gaussian.setVariance(row, 0, meanVariance[2 * row + 1]);
        }
        node.setDistribution(gaussian);
    }

    /** A (a0 0.3, a1 0.7) -> X continuous, X | a0 ~ N(0, 1), X | a1 ~ N(2, 1). */
    public static Network mixture() {
        Network network = new Network("mixture");
        Node a = new Node("A", new String[] {"a0", "a1"});
        Node x = new Node("X", VariableValueType.CONTINUOUS);
        network.getNodes().add(a);
        network.getNodes().add(x);
        network.getLinks().add(new Link(a, x));
        setTable(a, 0.3, 0.7);
        setGaussian(x, 0, 1, 2, 1);
        return network;
    }

    /** X ~ N(0, 1) -> Y, Y | X ~ N(1 + 2X, 4). */
    public static Network gaussianChain() {
        Network network = new Network("gaussianChain");
        Node x = new Node("X", VariableValueType.CONTINUOUS);
        Node y = new Node("Y", VariableValueType.CONTINUOUS);
        network.getNodes().add(x);
        network.getNodes().add(y);
        network.getLinks().add(new Link(x, y));
        setGaussian(x, 0, 1);
        CLGaussian gaussian = (CLGaussian) y.newDistribution();
        gaussian.setMean(0, 0, 1);
        gaussian.setVariance(0, 0, 4);
        gaussian.setWeight(0, 0, 0, 2);
        y.setDistribution(gaussian);
        return network;
    }

    /**
     * Time series: X (F, T) temporal with P(X0) = (0.5, 0.5) and X(t-1) -> X(t) keeping its state
     * with 0.9; terminal node End with X -> End keeping the state with 0.9.
     */
    public static Network timeSeries() {
        Network network = new Network("timeSeries");
        Node x = new Node("X", new String[] {"F", "T"});
        x.setTemporalType(TemporalType.TEMPORAL);
        Node end = new Node("End", new String[] {"F", "T"});
        end.setTemporalType(TemporalType.TERMINAL);
        network.getNodes().add(x);
        network.getNodes().add(end);
        network.getLinks().add(new Link(x, x, 1));
        network.getLinks().add(new Link(x, end));
        Table initial = (Table) x.newDistribution(0);
        initial.copyFrom(new double[] {0.5, 0.5});
        x.getDistributions().set(0, initial);
        Table transition = (Table) x.newDistribution(1);
        transition.copyFrom(new double[] {0.9, 0.1, 0.1, 0.9});
        x.getDistributions().set(1, transition);
        setTable(end, 0.9, 0.1, 0.1, 0.9);
        return network;
    }

    /** Sets a noisy-or/max table of node, keyed by related (a parent, or the node itself for the leak). */
    public static void setNoisy(Node node, Node related, double... values) {
        NodeDistributionKey key = new NodeDistributionKey(related);
        Table table = (Table) node.newDistribution(key);
        table.copyFrom(values);
        node.getDistributions().set(key, table);
    }

    /**
     * Noisy-or Y (Off, On) with leak (0.9, 0.1) and parent X1 (0.5, 0.5) turning Y on with 0.8; with twoParents
     * also X2 (0.8, 0.2) turning Y on with 0.6. The parents are made first, so they sort before Y.
     */
    public static Network noisyOr(boolean twoParents) {
        Network network = new Network("noisy");
        // P(Xi = On), P(Y = On | only Xi = On, no leak)
        double[][] parents = twoParents ? new double[][] {{0.5, 0.8}, {0.2, 0.6}} : new double[][] {{0.5, 0.8}};
        for (int i = 0; i < parents.length; i++) {
            Node x = new Node("X" + (i + 1), new String[] {"Off", "On"});
            network.getNodes().add(x);
            setTable(x, 1 - parents[i][0], parents[i][0]);
        }
        Node y = new Node("Y", new String[] {"Off", "On"});
        network.getNodes().add(y);
        y.getDistributionOptions().setNoisyType(NoisyType.NOISY_OR_MAX);
        for (int i = 0; i < parents.length; i++) {
            network.getLinks().add(new Link(network.getNodes().get("X" + (i + 1)), y));
        }
        for (int i = 0; i < parents.length; i++) {
            setNoisy(y, network.getNodes().get("X" + (i + 1)), 1, 0, 1 - parents[i][1], parents[i][1]);
        }
        setNoisy(y, y, 0.9, 0.1);
        return network;
    }

    /** Weather (Sun 0.7, Rain 0.3) and decision Umbrella (Take, Leave) -> utility U. */
    public static Network umbrella() {
        Network network = new Network("umbrella");
        Node weather = new Node("Weather", new String[] {"Sun", "Rain"});
        Node umbrella = new Node("Umbrella", VariableValueType.DISCRETE, VariableKind.DECISION);
        umbrella.getVariables().get(0).getStates().add(new State("Take"));
        umbrella.getVariables().get(0).getStates().add(new State("Leave"));
        Node utility = new Node("U", VariableValueType.CONTINUOUS, VariableKind.UTILITY);
        network.getNodes().add(weather);
        network.getNodes().add(umbrella);
        network.getNodes().add(utility);
        network.getLinks().add(new Link(weather, utility));
        network.getLinks().add(new Link(umbrella, utility));
        setTable(weather, 0.7, 0.3);
        setTable(umbrella, 0.5, 0.5);
        // utilities for (Sun, Take), (Sun, Leave), (Rain, Take), (Rain, Leave)
        setGaussian(utility, 20, 0, 100, 0, 70, 0, 0, 0);
        return network;
    }

    /** Hard evidence state True on each named variable. */
    public static DefaultEvidence observeTrue(Network network, String... names) {
        DefaultEvidence evidence = new DefaultEvidence(network);
        for (String name : names) {
            evidence.setState(network.getVariables().get(name).getStates().get("True"));
        }
        return evidence;
    }

    /** On an engine over chain(): sets WetGrass=True and queries Cloudy, whose exact P(C=T | W=T) is 0.74. */
    static Table queryCloudyGivenWet(Inference inference) {
        Network network = inference.getNetwork();
        inference.getEvidence().setState(network.getVariables().get("WetGrass").getStates().get("True"));
        Table cloudy = new Table(network.getVariables().get("Cloudy"));
        inference.getQueryDistributions().add(cloudy);
        return cloudy;
    }

    /**
     * Checks the exact posteriors on the chain given WetGrass=True, on the mixture and on the Gaussian chain for
     * an engine made by the factory, with continuous evidence.
     */
    static void assertExactPosteriors(InferenceFactory factory) throws Exception {
        Inference inference = factory.createInferenceEngine(chain());
        Table cloudy = queryCloudyGivenWet(inference);
        inference.query(factory.createQueryOptions(), factory.createQueryOutput());
        // P(C=T | W=T) = 0.5 * (0.2 * 0.1 + 0.8 * 0.9) / 0.5 = 0.74
        assertEquals(0.74, cloudy.get(1), 1e-12);

        Network network = mixture();
        Variable a = network.getVariables().get("A");
        Variable x = network.getVariables().get("X");
        inference = factory.createInferenceEngine(network);
        Table aPosterior = new Table(a);
        CLGaussian xMarginal = new CLGaussian(x);
        inference.getQueryDistributions().add(aPosterior);
        inference.getQueryDistributions().add(xMarginal);
        inference.query(factory.createQueryOptions(), factory.createQueryOutput());
        // mixture mean 0.3 * 0 + 0.7 * 2 = 1.4, variance 1 + 0.3 * 0.7 * (2 - 0)^2 = 1.84
        assertEquals(1.4, xMarginal.getMean(x), 1e-12);
        assertEquals(1.84, xMarginal.getVariance(x), 1e-12);

        inference.getQueryDistributions().remove(1);
        inference.getEvidence().set(x, 0.0);
        inference.query(factory.createQueryOptions(), factory.createQueryOutput());
        // P(a0 | x = 0) = 0.3 N(0; 0, 1) / (0.3 N(0; 0, 1) + 0.7 N(0; 2, 1)) = 0.3 / (0.3 + 0.7 e^-2)
        assertEquals(0.3 / (0.3 + 0.7 * Math.exp(-2)), aPosterior.get(0), 1e-12);

        network = gaussianChain();
        Variable xc = network.getVariables().get("X");
        Variable yc = network.getVariables().get("Y");
        inference = factory.createInferenceEngine(network);
        CLGaussian xPosterior = new CLGaussian(xc);
        CLGaussian yMarginal = new CLGaussian(yc);
        inference.getQueryDistributions().add(xPosterior);
        inference.getQueryDistributions().add(yMarginal);
        inference.query(factory.createQueryOptions(), factory.createQueryOutput());
        // Y = 1 + 2X + e: mean 1, variance 4 * 1 + 4 = 8
        assertEquals(1.0, yMarginal.getMean(yc), 1e-12);
        assertEquals(8.0, yMarginal.getVariance(yc), 1e-12);

        inference.getQueryDistributions().remove(1);
        inference.getEvidence().set(yc, 5.0);
        inference.query(factory.createQueryOptions(), factory.createQueryOutput());
        // precision 1 + 2^2 / 4 = 2, so variance 0.5; mean 0.5 * (2 * (5 - 1) / 4) = 1
        assertEquals(1.0, xPosterior.getMean(xc), 1e-12);
        assertEquals(0.5, xPosterior.getVariance(xc), 1e-12);
    }

    @Test
    void exactPosteriorsThroughTheDefaultFactory() throws Exception {
        assertExactPosteriors(new RelevanceTreeInferenceFactory());
    }

    @Test
    void queriesTheTreeCoversAreAnsweredByTheTree() throws Exception {
        Network network = chain();
        Inference inference = new RelevanceTreeInference(network);
        Table cloudy = queryCloudyGivenWet(inference);
        Table rain = new Table(network.getVariables().get("Rain"));
        inference.getQueryDistributions().add(rain);
        RelevanceTreeQueryOptions options = new RelevanceTreeQueryOptions();
        // the cancellation goes on to the inner variable elimination engine: cancel only there
        options.setCancellation(new Cancellation() {
            @Override
            public boolean getCancel() {
                return Arrays.stream(Thread.currentThread().getStackTrace())
                    .anyMatch(frame -> frame.getClassName().equals(VariableEliminationInference.class.getName()));
            }

            @Override
            public void setCancel(boolean cancel) {
            }
        });

        inference.query(options, new RelevanceTreeQueryOutput());

        // P(R=T | W=T) = 0.5 * 0.9 / 0.5
        assertEquals(0.74, cloudy.get(1), 1e-12);
        assertEquals(0.9, rain.get(1), 1e-12);

        // without evidence WetGrass lies in a clique below the root
        inference = new RelevanceTreeInference(network);
        Table wet = new Table(network.getVariables().get("WetGrass"));
        inference.getQueryDistributions().add(wet);
        inference.query(options, new RelevanceTreeQueryOutput());
        // P(W=T) = 0.5 * 0.9 + 0.5 * 0.1
        assertEquals(0.5, wet.get(1), 1e-12);
    }
}
