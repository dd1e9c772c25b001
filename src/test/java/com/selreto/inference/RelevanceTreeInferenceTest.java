package com.selreto.inference;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selreto.CLGaussian;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.Table;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableValueType;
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

    /**
     * Checks the exact posteriors on the mixture and the Gaussian chain for an engine made by the
     * factory, with continuous evidence.
     */
    static void assertGaussianPosteriors(InferenceFactory factory) throws Exception {
        Network network = mixture();
        Variable a = network.getVariables().get("A");
        Variable x = network.getVariables().get("X");
        Inference inference = factory.createInferenceEngine(network);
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

    @Test
    void conditionalLinearGaussianPosteriorsThroughTheDefaultFactory() throws Exception {
        assertGaussianPosteriors(new RelevanceTreeInferenceFactory());
    }
}
