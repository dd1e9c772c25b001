/*
 * Tests the loopy belief engine, plus behaviours checked on several engines by looping over their
 * factories. These are: noticing a node added to the network after a garbage collection, a
 * time-series query cut at a terminal time, and a joint query whose variables are all fixed by
 * evidence. Each engine gets a fresh network from RelevanceTreeInferenceTest's builders, so no
 * test sees another's evidence or tables.
 */
package com.selreto.inference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selreto.Network;
import com.selreto.Node;
import com.selreto.Table;
import com.selreto.Variable;
import org.junit.jupiter.api.Test;

class LoopyBeliefInferenceTest {

    @Test
    void convergesToTheExactPosteriorAndReportsItsIterations() throws Exception {
        LoopyBeliefInferenceFactory factory = new LoopyBeliefInferenceFactory();
        Inference inference = factory.createInferenceEngine(RelevanceTreeInferenceTest.chain());
        Table cloudy = RelevanceTreeInferenceTest.queryCloudyGivenWet(inference);
        // The cast exposes the iteration count that this engine reports.
        LoopyBeliefQueryOutput output = (LoopyBeliefQueryOutput) factory.createQueryOutput();

        inference.query(factory.createQueryOptions(), output);

        // the chain is a tree, so belief propagation reaches the exact 0.74 (see RelevanceTreeInferenceTest)
        assertEquals(0.74, cloudy.get(1), 1e-6);
        assertTrue(output.getIterations() > 0);

        // options of another engine carry no tolerance: the default one is used
        cloudy.getTable().setAll(0);
        inference.query(new RelevanceTreeQueryOptions(), output);
        assertEquals(0.74, cloudy.get(1), 1e-6);
    }

    @Test
    void enginesHearOfANetworkChangeAfterAGarbageCollection() throws Exception {
        // All four engines run the same scenario, and the factory's class name is the assertion
        // message, so a failure names the engine.
        for (InferenceFactory factory : new InferenceFactory[] {new LoopyBeliefInferenceFactory(), new LikelihoodSamplingInferenceFactory(),
                new VariableEliminationInferenceFactory(), new RelevanceTreeInferenceFactory()}) {
            Network network = RelevanceTreeInferenceTest.chain();
            Inference inference = factory.createInferenceEngine(network);
            // The first query runs on the original three-node network, so the later query must
            // pick up a node added after it.
            inference.query(factory.createQueryOptions(), factory.createQueryOutput());

            // the network holds its monitors weakly: the engine must keep its own
            System.gc();
            // Late has no parents and the table (0.3, 0.7), so its second state should come out at
            // 0.7; the 0.05 tolerance leaves room for the sampling engine.
            Node late = new Node("Late", 2);
            network.getNodes().add(late);
            RelevanceTreeInferenceTest.setTable(late, 0.3, 0.7);
            Table table = new Table(late.getVariables().get(0));
            inference.getQueryDistributions().add(table);
            inference.query(factory.createQueryOptions(), factory.createQueryOutput());

            assertEquals(0.7, table.get(1), 0.05, factory.getClass().getSimpleName());
        }
    }

    @Test
    void timeSeriesQueryWithATerminalNode() throws Exception {
        Network network = RelevanceTreeInferenceTest.timeSeries();
        Variable x = network.getVariables().get("X");
        Inference inference = new LoopyBeliefInference(network);
        // Hard evidence puts X in state T at time slice 0, while x2 is the table for X at slice 2.
        inference.getEvidence().setState(x, 1, 0);
        Table x2 = new Table(x, 2);
        Table end = new Table(network.getVariables().get("End"));
        inference.getQueryDistributions().add(x2);
        inference.getQueryDistributions().add(end);
        LoopyBeliefQueryOptions options = new LoopyBeliefQueryOptions();
        // With terminal time 2 the series is cut after slice 2, so End reads X2.
        options.setTerminalTime(2);

        inference.query(options, new LoopyBeliefQueryOutput());

        // P(X2=T | X0=T) = 0.9^2 + 0.1^2 = 0.82; P(End=T) = 0.82 * 0.9 + 0.18 * 0.1 = 0.756
        assertEquals(0.82, x2.get(1), 1e-9);
        assertEquals(0.756, end.get(1), 1e-9);
    }

    @Test
    void jointQueryOverObservedVariablesOnly() throws Exception {
        // Only the loopy and sampling engines are checked here.
        for (InferenceFactory factory : new InferenceFactory[] {new LoopyBeliefInferenceFactory(), new LikelihoodSamplingInferenceFactory()}) {
            Network network = RelevanceTreeInferenceTest.chain();
            Variable cloudy = network.getVariables().get("Cloudy");
            Variable rain = network.getVariables().get("Rain");
            Inference inference = factory.createInferenceEngine(network);
            inference.getEvidence().setState(cloudy.getStates().get("True"));
            inference.getEvidence().setState(rain.getStates().get("False"));
            // With both variables observed, all the mass of this joint table must fall on the cell
            // (True, False).
            Table joint = new Table(new Variable[] {cloudy, rain});
            inference.getQueryDistributions().add(joint);

            inference.query(factory.createQueryOptions(), factory.createQueryOutput());

            // the evidence fixes both variables, so nothing is propagated or sampled for this query
            assertEquals(1.0, joint.get(cloudy.getStates().get("True"), rain.getStates().get("False")), 0.0);
        }
    }
}
