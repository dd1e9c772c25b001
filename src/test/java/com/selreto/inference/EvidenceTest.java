/*
 * Shows how each kind of DefaultEvidence changes query results on the Cloudy, Rain, WetGrass
 * chain, and that evidence survives XML save and load, copy and clear. queryCloudy builds a new
 * engine for each call, so evidence and queries never carry over from one case to the next. The
 * tests cover soft evidence given as likelihood vectors, a DO intervention on Rain, per-time
 * evidence on a time series, and SoftEvidence.divideByPrior, whose result is fed back in as soft
 * evidence to confirm that it hits its target.
 */
package com.selreto.inference;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.selreto.Network;
import com.selreto.Table;
import com.selreto.Variable;
import org.junit.jupiter.api.Test;

/** Evidence kinds as the default engine applies them (continuous values: RelevanceTreeInferenceTest; temporal: QueryTest). */
class EvidenceTest {

    /**
     * Sets the given evidence on a fresh engine, queries only Cloudy and returns the filled table;
     * index 1 is Cloudy = True in the assertions.
     */
    private static Table queryCloudy(Network network, Evidence evidence) throws Exception {
        Inference inference = new RelevanceTreeInferenceFactory().createInferenceEngine(network);
        inference.setEvidence(evidence);
        Table cloudy = new Table(network.getVariables().get("Cloudy"));
        inference.getQueryDistributions().add(cloudy);
        inference.query(new RelevanceTreeQueryOptions(), new RelevanceTreeQueryOutput());
        return cloudy;
    }

    @Test
    void softEvidenceWeighsStatesByItsLikelihoods() throws Exception {
        Network network = RelevanceTreeInferenceTest.chain();
        DefaultEvidence evidence = new DefaultEvidence(network);
        // Only the ratio of the likelihoods matters: the posterior is 2.48 over the total 2.48 +
        // 1.52 = 4, which is 0.62.
        evidence.setStates(network.getVariables().get("WetGrass"), new double[] {1, 3});

        // P(W=T | C=T) = 0.74, P(W=T | C=F) = 0.26: C=T gets 0.26 + 3 * 0.74 = 2.48, C=F 0.74 + 3 * 0.26 = 1.52
        assertEquals(2.48 / 4, queryCloudy(network, evidence).get(1), 1e-12);
    }

    @Test
    void interventionCutsTheInfluenceOfTheParent() throws Exception {
        Network network = RelevanceTreeInferenceTest.chain();
        Inference inference = new RelevanceTreeInference(network);
        // The DO intervention fixes Rain at True without acting as an observation, so nothing
        // flows back to Cloudy.
        inference.getEvidence().setState(network.getVariables().get("Rain").getStates().get("True"), null, InterventionType.DO);
        Table cloudy = new Table(network.getVariables().get("Cloudy"));
        Table wet = new Table(network.getVariables().get("WetGrass"));
        inference.getQueryDistributions().add(cloudy);
        inference.getQueryDistributions().add(wet);

        inference.query(new RelevanceTreeQueryOptions(), new RelevanceTreeQueryOutput());

        // do(Rain=T) leaves Cloudy at its prior 0.5 (observing Rain=T would give 0.8); WetGrass follows Rain: 0.9
        assertEquals(0.5, cloudy.get(1), 1e-12);
        // With Rain forced to True, WetGrass takes P(W=T | R=T) directly.
        assertEquals(0.9, wet.get(1), 1e-12);

        // clear() drops the intervention with the evidence: WetGrass=T then reaches Cloudy, P(C=T | W=T) = 0.74
        inference.getEvidence().clear();
        // Hard evidence on WetGrass after clear() must reach Cloudy again, which shows that the
        // intervention is gone.
        inference.getEvidence().setState(network.getVariables().get("WetGrass").getStates().get("True"));
        inference.query(new RelevanceTreeQueryOptions(), new RelevanceTreeQueryOutput());
        assertEquals(0.74, cloudy.get(1), 1e-12);
    }

    @Test
    void xmlRoundTripCopyAndClear() throws Exception {
        Network network = RelevanceTreeInferenceTest.chain();
        Variable rain = network.getVariables().get("Rain");
        Variable wet = network.getVariables().get("WetGrass");
        DefaultEvidence evidence = new DefaultEvidence(network);
        evidence.setState(rain.getStates().get("True"));
        // Hard and soft evidence are mixed so that the round trip covers both kinds.
        evidence.setStates(wet, new double[] {1, 3});

        DefaultEvidence loaded = new DefaultEvidence(network);
        // Loading into a second DefaultEvidence on the same network makes the saved string the
        // only link between the two.
        loaded.loadFromString(evidence.saveToString());
        DefaultEvidence copy = new DefaultEvidence(network);
        // The copy is taken from the loaded evidence, so the checks below test the XML round trip
        // and copy together.
        copy.copy(loaded);

        assertEquals(2, copy.size());
        // State 1 is True, the state set on Rain before saving.
        assertEquals(Integer.valueOf(1), copy.getState(rain));
        assertEquals(EvidenceType.SOFT, copy.getEvidenceType(wet));
        double[] likelihoods = new double[2];
        copy.getStates(wet, likelihoods);
        assertArrayEquals(new double[] {1, 3}, likelihoods, 0.0);

        copy.clear();
        assertEquals(0, copy.size());
        assertNull(copy.getState(rain));
        // Clearing the copy leaves the evidence it was copied from untouched.
        assertEquals(2, loaded.size());

        // copying a time series keeps its soft evidence as well as its hard states
        Network series = RelevanceTreeInferenceTest.timeSeries();
        Variable x = series.getVariables().get("X");
        DefaultEvidence timed = new DefaultEvidence(series);
        // State 1 is set as hard evidence at time 0, and soft likelihoods are set at time 1.
        timed.setState(x, 1, 0);
        timed.setStates(x, new double[] {1, 3}, 1);
        DefaultEvidence timedCopy = new DefaultEvidence(series);
        // Only variable x's evidence is copied, at both of its times.
        timedCopy.copy(timed, x);
        assertEquals(Integer.valueOf(1), timedCopy.getState(x, 0));
        assertEquals(EvidenceType.SOFT, timedCopy.getEvidenceType(x, 1));
        // The likelihoods array is reused; this call overwrites it with time 1's values.
        timedCopy.getStates(x, likelihoods, 1);
        assertArrayEquals(new double[] {1, 3}, likelihoods, 0.0);
    }

    @Test
    void divideByPriorGivesTheSoftEvidenceThatReachesTheTarget() throws Exception {
        Network network = RelevanceTreeInferenceTest.chain();
        Variable cloudy = network.getVariables().get("Cloudy");
        // Cloudy's own table is set to the same 0.8, 0.2 as prior, so that the computed likelihood
        // can be checked against the network.
        RelevanceTreeInferenceTest.setTable(network.getNodes().get("Cloudy"), 0.8, 0.2);
        Table target = new Table(cloudy);
        target.copyFrom(new double[] {0.5, 0.5});
        Table prior = new Table(cloudy);
        prior.copyFrom(new double[] {0.8, 0.2});

        // The target is divided by the prior state by state and the quotients are then normalized.
        Table likelihood = SoftEvidence.divideByPrior(target, prior);

        // (0.5 / 0.8, 0.5 / 0.2) = (0.625, 2.5), normalized by 3.125: (0.2, 0.8)
        assertEquals(0.2, likelihood.get(0), 1e-12);
        assertEquals(0.8, likelihood.get(1), 1e-12);
        DefaultEvidence evidence = new DefaultEvidence(network);
        evidence.setStates(cloudy, new double[] {likelihood.get(0), likelihood.get(1)});
        // Likelihood times prior gives 0.2 * 0.8 = 0.16 and 0.8 * 0.2 = 0.16, which are equal, so
        // Cloudy = True comes out at 0.5.
        assertEquals(0.5, queryCloudy(network, evidence).get(1), 1e-12);
    }
}
