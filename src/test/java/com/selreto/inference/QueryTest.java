/*
 * Exercises the query features of the default relevance-tree engine over the Cloudy -> Rain ->
 * WetGrass chain. It covers joint and conditional tables, log-likelihood and conflict, max
 * propagation, comparison and distance against base evidence, evidence-retraction and
 * inconsistency modes, noisy-or nodes, tree width, cancellation and terminal time. JUnit builds a
 * new instance for each test, so the network, engine, options and output fields start fresh, and a
 * setter in one test cannot leak into another. A few tests also loop over the variable-elimination
 * factory to hold both engines to the same numbers.
 */
package com.selreto.inference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selreto.DefaultCancellation;
import com.selreto.HeadTail;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.PropagationMethod;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.VariableContext;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import org.junit.jupiter.api.Test;

/** Query kinds on the default engine (RelevanceTreeInference) unless a test says otherwise. */
class QueryTest {

    /**
     * The variable fields below are looked up in this same network, so evidence and query tables
     * refer to the engine's own variables.
     */
    private final Network network = RelevanceTreeInferenceTest.chain();
    private final Variable cloudy = network.getVariables().get("Cloudy");
    private final Variable rain = network.getVariables().get("Rain");
    private final Variable wet = network.getVariables().get("WetGrass");
    private final Inference inference = new RelevanceTreeInferenceFactory().createInferenceEngine(network);
    private final RelevanceTreeQueryOptions options = new RelevanceTreeQueryOptions();
    private final RelevanceTreeQueryOutput output = new RelevanceTreeQueryOutput();

    /**
     * Sets hard evidence on the engine by state name; the name must be one given in chain(),
     * "True" or "False".
     */
    private void observe(Variable variable, String state) {
        inference.getEvidence().setState(variable.getStates().get(state));
    }

    @Test
    void jointQueryAndQueryWithATailVariable() throws Exception {
        Table joint = new Table(new Variable[] {cloudy, wet});
        // Cloudy as tail and WetGrass as head gives the conditional table P(W | C); with Cloudy
        // first, cell 1 is (C=F, W=T) and cell 3 is (C=T, W=T).
        Table wetGivenCloudy = new Table(Arrays.asList(new VariableContext(cloudy, HeadTail.TAIL), new VariableContext(wet, HeadTail.HEAD)));
        inference.getQueryDistributions().add(joint);
        inference.getQueryDistributions().add(wetGivenCloudy);

        inference.query(options, output);

        // P(C=F, W=F) = 0.5 * (0.8 * 0.9 + 0.2 * 0.1) = 0.37, P(C=F, W=T) = 0.5 * 0.26 = 0.13
        assertEquals(0.37, joint.get(0), 1e-12);
        assertEquals(0.13, joint.get(1), 1e-12);
        // P(W=T | C=F) = 0.26, P(W=T | C=T) = 0.74
        assertEquals(0.26, wetGivenCloudy.get(1), 1e-12);
        assertEquals(0.74, wetGivenCloudy.get(3), 1e-12);
    }

    @Test
    void logLikelihoodOfTheEvidence() throws Exception {
        observe(cloudy, "True");
        observe(wet, "False");
        // add returns the QueryDistribution wrapper, which holds per-query flags and results such
        // as this query's own log-likelihood.
        QueryDistribution query = inference.getQueryDistributions().add(new Table(rain));
        query.setQueryLogLikelihood(true);
        // The log-likelihood is asked for both per query and for the whole call; both must equal
        // log P(evidence).
        options.setLogLikelihood(true);

        inference.query(options, output);

        // P(C=T, W=F) = 0.5 * (0.2 * 0.9 + 0.8 * 0.1) = 0.13
        assertEquals(Math.log(0.13), output.getLogLikelihood(), 1e-12);
        assertEquals(Math.log(0.13), query.getLogLikelihood(), 1e-12);
    }

    @Test
    void conflictOfTheEvidence() throws Exception {
        observe(cloudy, "True");
        observe(wet, "False");
        inference.getQueryDistributions().add(new Table(rain));
        // Here the conflict is log(1.923), about 0.654; the positive value means the two findings
        // are less likely together than if they were independent.
        options.setConflict(true);

        inference.query(options, output);

        // log(P(C=T) P(W=F) / P(C=T, W=F)) = log(0.5 * 0.5 / 0.13)
        assertEquals(Math.log(0.25 / 0.13), output.getConflict(), 1e-12);
    }

    @Test
    void mostProbableExplanationWithMaxPropagation() throws Exception {
        observe(wet, "True");
        Table c = new Table(cloudy);
        Table r = new Table(rain);
        inference.getQueryDistributions().add(c);
        inference.getQueryDistributions().add(r);
        // For Cloudy=F the best completion is (F, T) at 0.09 and for Cloudy=T it is (T, T) at
        // 0.36; for Rain=F the best is (F, F) at 0.04.
        options.setPropagation(PropagationMethod.MAX);

        inference.query(options, output);

        // max over the rest of P(C, R, W=T): (T, T) 0.36, (F, T) 0.09, (T, F) 0.01, (F, F) 0.04; scaled to max 1
        assertEquals(0.09 / 0.36, c.get(0), 1e-12);
        assertEquals(1.0, c.get(1), 1e-12);
        assertEquals(0.04 / 0.36, r.get(0), 1e-12);
        assertEquals(1.0, r.get(1), 1e-12);
    }

    @Test
    void comparisonAndDistanceAgainstBaseEvidence() throws Exception {
        observe(wet, "True");
        // Empty base evidence makes the prior the reference, so each comparison and distance below
        // sets the posterior under W=T against (0.5, 0.5).
        inference.setBaseEvidence(new DefaultEvidence(network));
        Table difference = new Table(cloudy);
        Table lift = new Table(cloudy);
        // DIFFERENCE subtracts the base result and LIFT divides by it: 0.74 - 0.5 = 0.24 and 0.74
        // / 0.5 = 1.48.
        inference.getQueryDistributions().add(difference).setComparison(QueryComparison.DIFFERENCE);
        inference.getQueryDistributions().add(lift).setComparison(QueryComparison.LIFT);
        QueryDistribution distance = inference.getQueryDistributions().add(new Table(cloudy));
        // The KL divergence of the posterior from the prior comes to 0.74 * 0.392 + 0.26 *
        // (-0.654), about 0.120.
        distance.setQueryDistance(QueryDistance.K_L_DIVERGENCE);

        inference.query(options, output);

        // posterior (0.26, 0.74) against the prior (0.5, 0.5)
        assertEquals(0.24, difference.get(1), 1e-12);
        assertEquals(-0.24, difference.get(0), 1e-12);
        assertEquals(1.48, lift.get(1), 1e-12);
        assertEquals(0.74 * Math.log(0.74 / 0.5) + 0.26 * Math.log(0.26 / 0.5), distance.getDistance(), 1e-12);
    }

    @Test
    void retractingQueryEvidenceIgnoresTheQueriedVariablesOwnEvidence() throws Exception {
        observe(cloudy, "True");
        observe(wet, "True");
        Table c = new Table(cloudy);
        inference.getQueryDistributions().add(c);
        // RETRACT_QUERY_EVIDENCE drops the evidence on the queried variable when answering its
        // query, so Cloudy is inferred from W=T alone.
        options.setQueryEvidenceMode(QueryEvidenceMode.RETRACT_QUERY_EVIDENCE);

        inference.query(options, output);

        // P(C=T | W=T) = 0.74 instead of the observed C=T
        assertEquals(0.74, c.get(1), 1e-12);
    }

    @Test
    void retractedQueriesKeepTheSoftEvidenceOfAnotherQueriedVariable() throws Exception {
        for (InferenceFactory factory : new InferenceFactory[] {new RelevanceTreeInferenceFactory(), new VariableEliminationInferenceFactory()}) {
            Inference engine = factory.createInferenceEngine(network);
            // Soft evidence (1, 3) weighs True three times False; times the prior (0.5, 0.5) and
            // normalised, this gives P(C=T) = 0.75.
            engine.getEvidence().setStates(cloudy, new double[] {1, 3});
            engine.getEvidence().setState(wet.getStates().get("True"));
            Table w = new Table(wet);
            // Cloudy is queried before and after WetGrass: the engines run the queries in opposite orders
            engine.getQueryDistributions().add(new Table(cloudy));
            engine.getQueryDistributions().add(w);
            engine.getQueryDistributions().add(new Table(cloudy));
            // Retraction must drop only WetGrass's own hard evidence for its query and keep
            // Cloudy's soft evidence, whatever order the three queries run in.
            QueryOptions retract = factory.createQueryOptions();
            retract.setQueryEvidenceMode(QueryEvidenceMode.RETRACT_QUERY_EVIDENCE);

            engine.query(retract, factory.createQueryOutput());

            // the soft evidence gives P(C=T) = 0.75, so P(W=T) = 0.75 * 0.74 + 0.25 * 0.26
            assertEquals(0.62, w.get(1), 1e-12);
        }
    }

    @Test
    void allEvidenceModeAnswersOnConsistentEvidence() throws Exception {
        for (InferenceFactory factory : new InferenceFactory[] {new RelevanceTreeInferenceFactory(), new VariableEliminationInferenceFactory()}) {
            Inference engine = factory.createInferenceEngine(network);
            engine.getEvidence().setState(rain.getStates().get("True"));
            // Empty base evidence again, so DIFFERENCE compares against the prior 0.5 of Cloudy.
            engine.setBaseEvidence(new DefaultEvidence(network));
            Table difference = new Table(cloudy);
            Table r = new Table(rain);
            // the relevance tree hands this joint query on to variable elimination
            Table joint = new Table(new Variable[] {cloudy, wet});
            engine.getQueryDistributions().add(difference).setComparison(QueryComparison.DIFFERENCE);
            engine.getQueryDistributions().add(r);
            engine.getQueryDistributions().add(joint);
            QueryOptions all = factory.createQueryOptions();
            // ALL_EVIDENCE makes the log-likelihood cover all the evidence: log P(R=T) = log(0.5 *
            // 0.2 + 0.5 * 0.8) = log 0.5.
            all.setInconsistentEvidenceMode(InconsistentEvidenceMode.ALL_EVIDENCE);
            all.setLogLikelihood(true);
            all.setQueryEvidenceMode(QueryEvidenceMode.RETRACT_QUERY_EVIDENCE);
            QueryOutput out = factory.createQueryOutput();

            engine.query(all, out);

            // P(C=T | R=T) 0.8 against the prior 0.5; Rain with its evidence retracted; P(C=T, W=T | R=T) = 0.8 * 0.9
            assertEquals(0.3, difference.get(1), 1e-12);
            // joint.get(3) is the cell (C=T, W=T); Rain is not in the joint, so its evidence still
            // holds for that query.
            assertEquals(0.5, r.get(1), 1e-12);
            assertEquals(0.72, joint.get(3), 1e-12);
            assertEquals(Math.log(0.5), out.getLogLikelihood(), 1e-12);
        }
    }

    @Test
    void inconsistentEvidenceIsRaisedInTheModesThatCheckIt() throws Exception {
        // C=F makes Rain=F certain; the soft evidence (0, 0.5) on Rain rules Rain=F out
        RelevanceTreeInferenceTest.setTable(network.getNodes().get("Rain"), 1, 0, 0.2, 0.8);
        // Z has no links, so its prior (0.4, 0.6) is the whole answer whenever the evidence is
        // left out for it.
        Node z = new Node("Z", new String[] {"F", "T"});
        network.getNodes().add(z);
        RelevanceTreeInferenceTest.setTable(z, 0.4, 0.6);
        for (InferenceFactory factory : new InferenceFactory[] {new RelevanceTreeInferenceFactory(), new VariableEliminationInferenceFactory()}) {
            Inference engine = factory.createInferenceEngine(network);
            engine.getEvidence().setState(cloudy.getStates().get("False"));
            engine.getEvidence().setStates(rain, new double[] {0, 0.5});
            Table unrelated = new Table(network.getVariables().get("Z"));
            engine.getQueryDistributions().add(unrelated);

            // QUERY_OPTIMIZED (default) only sees the evidence the query needs: Z keeps its prior
            engine.query(factory.createQueryOptions(), factory.createQueryOutput());
            assertEquals(0.6, unrelated.get(1), 1e-12);

            QueryOptions all = factory.createQueryOptions();
            // ALL_EVIDENCE combines all the evidence even though only Z is queried, so the zero
            // probability of C=F with Rain not False surfaces as the exception.
            all.setInconsistentEvidenceMode(InconsistentEvidenceMode.ALL_EVIDENCE);
            all.setLogLikelihood(true);
            assertThrows(InconsistentEvidenceException.class, () -> engine.query(all, factory.createQueryOutput()));

            // A query on Rain needs Rain's and Cloudy's evidence even in the default mode, so it
            // also throws.
            engine.getQueryDistributions().add(new Table(rain));
            assertThrows(InconsistentEvidenceException.class, () -> engine.query(factory.createQueryOptions(), factory.createQueryOutput()));
        }
    }

    @Test
    void noisyOrNodeGivesTheNoisyOrPosterior() throws Exception {
        // noisyOr(true) builds X1 and X2 as parents of the noisy-or node Y; P(Y=Off) works out to
        // 0.9 * 0.6 * 0.88 = 0.4752.
        Network noisy = RelevanceTreeInferenceTest.noisyOr(true);
        Table yPosterior = new Table(noisy.getVariables().get("Y"));
        Inference engine = new RelevanceTreeInference(noisy);
        engine.getQueryDistributions().add(yPosterior);

        engine.query(options, output);

        // P(Y=Off) = (1 - leak) * prod (1 - P(Xi=On) pi) = 0.9 * (1 - 0.5 * 0.8) * (1 - 0.2 * 0.6)
        assertEquals(0.9 * 0.6 * 0.88, yPosterior.get(0), 1e-12);
        // The query must leave the network with only its three nodes X1, X2 and Y.
        assertEquals(3, noisy.getNodes().size());
    }

    @Test
    void treeWidthOfAQuery() {
        // TreeQuery.query is called with no engine, just to read the tree width of the structure
        // the given queries need.
        QueryDistributionCollection queries = new DefaultQueryDistributionCollection(network);
        queries.add(new Table(cloudy));
        // only Cloudy is relevant: one clique of 2 states, cost 2 - 1
        assertEquals(1.0, TreeQuery.query(network, queries, new DefaultEvidence(network), new TreeQueryOptions()).getTreeWidth(), 0.0);
        queries.add(new Table(wet));
        // cliques {C, R} and {R, W} of 2 * 2 states, cost 4 - 1
        assertEquals(3.0, TreeQuery.query(network, queries, new DefaultEvidence(network), new TreeQueryOptions()).getTreeWidth(), 0.0);
    }

    @Test
    void cancelledQueryStops() {
        Table c = new Table(cloudy);
        inference.getQueryDistributions().add(c);
        DefaultCancellation cancellation = new DefaultCancellation();
        // The flag is already set, so the query must throw before writing any result, and the
        // table keeps its 0.
        cancellation.setCancel(true);
        options.setCancellation(cancellation);

        assertThrows(CancellationException.class, () -> inference.query(options, output));
        assertEquals(0.0, c.get(1), 0.0);
    }

    @Test
    void terminalTimeLimitsATimeSeriesQuery() throws Exception {
        Network series = RelevanceTreeInferenceTest.timeSeries();
        Inference engine = new RelevanceTreeInference(series);
        engine.getEvidence().setState(series.getVariables().get("X"), 1, 0);
        Table end = new Table(series.getVariables().get("End"));
        engine.getQueryDistributions().add(end);

        // The terminal time is read from the options on each query, so the same engine answers
        // differently as it changes.
        options.setTerminalTime(2);
        engine.query(options, output);
        // End reads X2: the temporal evidence X0=T gives P(X2=T) = 0.9^2 + 0.1^2 = 0.82, so P(End=T) = 0.82 * 0.9 + 0.18 * 0.1
        assertEquals(0.756, end.get(1), 1e-12);

        options.setTerminalTime(0);
        engine.query(options, output);
        // End reads X0 = T
        assertEquals(0.9, end.get(1), 1e-12);

        // With a terminal node queried and no terminal time set, the query is expected to throw
        // IllegalStateException.
        options.setTerminalTime(null);
        assertThrows(IllegalStateException.class, () -> engine.query(options, output));
    }
}
