/*
 * AutoInsight.calculate compares each test variable's distribution given a target with its
 * distribution given the target's absence. It reports KL and JS divergence and, per state,
 * probability, lift, difference and P(target | state). The first test checks exact numbers on the
 * chain network. The second gives a continuous target split into intervals and gets one sampled,
 * approximate output per interval, so its tolerances are loose. The third covers a continuous test
 * variable and a refused argument.
 */
package com.selreto.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selreto.Interval;
import com.selreto.IntervalEndPoint;
import com.selreto.Network;
import com.selreto.Variable;
import com.selreto.inference.RelevanceTreeInferenceFactory;
import com.selreto.inference.RelevanceTreeInferenceTest;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;

class AutoInsightTest {

    @Test
    void exactInsightOfRainForCloudy() throws Exception {
        Network network = RelevanceTreeInferenceTest.chain();
        Variable cloudy = network.getVariables().get("Cloudy");
        Variable rain = network.getVariables().get("Rain");
        AutoInsightOptions options = new AutoInsightOptions();
        // The SIMPLE settings are the ones whose results match the closed forms worked out below.
        options.setKLDivergence(AutoInsightKLDivergence.SIMPLE);
        options.setJSDivergence(AutoInsightJSDivergence.SIMPLE);
        // The third argument is null here, while the last test passes a
        // RelevanceTreeInferenceFactory.
        AutoInsightOutput out = AutoInsight.calculate(cloudy.getStates().get(1), Collections.singletonList(rain), null, options);
        assertEquals(0.5, out.getTargetProbability(), 1e-9);
        AutoInsightVariableOutput column = out.getVariableOutputs().get(0);
        // the target is compared with its absence: P(R | C=T) = (.2, .8) against P(R | C=F) = (.8, .2).
        // KL = .2 ln(.2/.8) + .8 ln(.8/.2) = .6 ln 4 nats; JS with M = (.5, .5): .2 ln .4 + .8 ln 1.6 nats, in bits
        assertEquals(0.6 * Math.log(4), column.getKLDivergence(), 1e-9);
        // With M = (.5, .5), KL((.2, .8) || M) = .2 ln .4 + .8 ln 1.6, and the mirrored pair gives
        // the same value. Their average is therefore that value, and dividing by ln 2 turns nats
        // into bits.
        assertEquals((0.2 * Math.log(0.4) + 0.8 * Math.log(1.6)) / Math.log(2), column.getJSDivergenceBits(), 1e-9);
        // State index 1 of Rain, its T state.
        AutoInsightStateOutput rainTrue = column.getStateOutputs().get(1);
        assertEquals(0.5, rainTrue.getProbability(), 1e-9);
        assertEquals(0.8, rainTrue.getProbabilityGivenTarget(), 1e-9);
        // lift .8 / .2, difference .8 - .2, P(C=T | R=T) = .8 * .5 / .5
        assertEquals(4, rainTrue.getLift(), 1e-9);
        assertEquals(0.6, rainTrue.getDifference(), 1e-9);
        assertEquals(0.8, rainTrue.getProbabilityTargetGivenThis(), 1e-9);
    }

    @Test
    void sampledInsightOfClassForContinuousInterval() throws Exception {
        // A (.3, .7) -> X, X | a0 ~ N(0, 1), X | a1 ~ N(2, 1)
        Network network = RelevanceTreeInferenceTest.mixture();
        // The two intervals split at 1 with no overlap, so the target probabilities should add to
        // about 1: .36346 + .63654.
        List<Interval<Double>> intervals = Arrays.asList(
                new Interval<>(-100.0, 1.0, IntervalEndPoint.CLOSED, IntervalEndPoint.OPEN),
                new Interval<>(1.0, 100.0, IntervalEndPoint.CLOSED, IntervalEndPoint.CLOSED));
        // The result has one output for each interval, in the same order as the list.
        AutoInsightOutput[] out = AutoInsight.calculate(network.getVariables().get("X"), intervals,
                Collections.singletonList(network.getVariables().get("A")), null, new AutoInsightOptions());
        assertEquals(2, out.length);
        assertTrue(out[1].getIsApproximate());
        assertEquals(intervals.get(1), out[1].getContinuousTargetInterval());
        // P(X >= 1) = .3 (1 - Phi(1)) + .7 Phi(1) = .63654; P(a1 | X >= 1) = .7 Phi(1) / .63654 = .92523
        assertEquals(0.63654, out[1].getTargetProbability(), 0.02);
        // .7 Phi(1) = .7 * .8413 = .5889, and .5889 / .63654 ≈ .92523; the 0.02 tolerance allows
        // for sampling.
        assertEquals(0.92523, out[1].getVariableOutputs().get(0).getStateOutputs().get(1).getProbabilityGivenTarget(), 0.02);
        assertEquals(0.36346, out[0].getTargetProbability(), 0.02);
    }

    @Test
    void continuousTestVariableAndArgumentRules() throws Exception {
        Network mixture = RelevanceTreeInferenceTest.mixture();
        AutoInsightOptions options = new AutoInsightOptions();
        options.setKLDivergence(AutoInsightKLDivergence.SIMPLE);
        Variable x = mixture.getVariables().get("X");
        // The target is state a1 of A, and the continuous X is the test variable.
        AutoInsightOutput out = AutoInsight.calculate(mixture.getVariables().get("A").getStates().get(1), Collections.singletonList(x), null, options);
        // X | a1 ~ N(2, 1) against X | a0 ~ N(0, 1): KL = (2 - 0)^2 / 2; no lift for a continuous variable
        assertEquals(2.0, out.getVariableOutputs().get(0).getKLDivergence(), 1e-9);
        // State outputs still exist for a continuous variable, but their lift is null.
        assertNull(out.getVariableOutputs().get(0).getStateOutputs().get(0).getLift());

        Network network = RelevanceTreeInferenceTest.chain();
        Variable cloudy = network.getVariables().get("Cloudy");
        RelevanceTreeInferenceFactory factory = new RelevanceTreeInferenceFactory();
        // A target's own variable cannot also be a test variable.
        assertThrows(IllegalArgumentException.class, () -> AutoInsight.calculate(cloudy.getStates().get(0), Collections.singletonList(cloudy), factory));
    }
}
