package com.selreto.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selreto.Interval;
import com.selreto.IntervalEndPoint;
import com.selreto.Network;
import com.selreto.inference.RelevanceTreeInferenceFactory;
import com.selreto.inference.RelevanceTreeInferenceTest;
import org.junit.jupiter.api.Test;

public class ParameterTuningTest {

    private final Network network = RelevanceTreeInferenceTest.chain();
    private final SensitivityToParameters sensitivity = new SensitivityToParameters(network, new RelevanceTreeInferenceFactory());
    private final ParameterReference x = SensitivityToParametersTest.rainGivenCloudy(network);
    private final SensitivityFunctionOneWay cloudy = sensitivity.oneWay(SensitivityToParametersTest.wet(network),
        SensitivityToParametersTest.state(network, "Cloudy", "True"), x);

    static Interval<Double> closed(double min, double max) {
        return new Interval<Double>(min, max, IntervalEndPoint.CLOSED, IntervalEndPoint.CLOSED);
    }

    static void assertInterval(double min, double max, ParameterTuningOneWay tuning) {
        assertEquals(min, tuning.getInterval().getMinimum(), 1e-9);
        assertEquals(max, tuning.getInterval().getMaximum(), 1e-9);
    }

    /**
     * Tune x = P(R=T | C=T) so that h = P(C=T | W=T) = (0.4 x + 0.05) / (0.4 x + 0.18) meets a constraint;
     * P(C=F, W=T) = 0.13 does not depend on x. Solving f(x) = c gives x = (0.18 c - 0.05) / (0.4 - 0.4 c).
     */
    @Test
    public void oneWaySimpleDifferenceAndRatio() throws Exception {
        SensitivityFunctionOneWay clear = sensitivity.oneWay(SensitivityToParametersTest.wet(network),
            SensitivityToParametersTest.state(network, "Cloudy", "False"), x);

        // h in [0.6, 0.7]: x in [0.058 / 0.16, 0.076 / 0.12]
        assertInterval(0.3625, 0.076 / 0.12, ParameterTuning.oneWaySimple(cloudy, closed(0.6, 0.7)));
        // h - (1 - h) = 2h - 1 in [0.2, 0.4] is the same as h in [0.6, 0.7]
        assertInterval(0.3625, 0.076 / 0.12, ParameterTuning.oneWayDifference(cloudy, clear, closed(0.2, 0.4)));
        // (1 - h) / h = 0.13 / (0.4 x + 0.05) = c: x = (0.13 - 0.05 c) / (0.4 c); c in [0.5, 0.6]
        assertInterval(0.1 / 0.24, 0.525, ParameterTuning.oneWayRatio(clear, cloudy, closed(0.5, 0.6)));
    }

    /** Rules: clamping to [0, 1], a constraint already met, one that cannot be met, bad constraints and scenarios. */
    @Test
    public void clampingAndRefusals() throws Exception {
        SensitivityFunctionOneWay noEvidence = sensitivity.oneWay(new com.selreto.inference.DefaultEvidence(network),
            SensitivityToParametersTest.state(network, "Cloudy", "True"), x);

        // h in [0.75, 0.8]: x in [0.85, 1.175], clamped to [0.85, 1]
        assertInterval(0.85, 1.0, ParameterTuning.oneWaySimple(cloudy, closed(0.75, 0.8)));
        // h = 0.74 lies inside
        assertThrows(ConstraintSatisfiedException.class, () -> ParameterTuning.oneWaySimple(cloudy, closed(0.7, 0.8)));
        // h in [0.8, 0.9] needs x in [1.175, 2.8]
        assertThrows(ConstraintNotSatisfiedException.class, () -> ParameterTuning.oneWaySimple(cloudy, closed(0.8, 0.9)));
        assertThrows(IllegalArgumentException.class, () -> ParameterTuning.oneWaySimple(cloudy, closed(0.8, 1.5)));
        assertThrows(IllegalArgumentException.class, () -> ParameterTuning.oneWaySimple(cloudy,
            new Interval<Double>(0.8, 0.9, IntervalEndPoint.OPEN, IntervalEndPoint.CLOSED)));
        // with no evidence the denominator is constant: another scenario
        assertThrows(IllegalArgumentException.class, () -> ParameterTuning.oneWayDifference(cloudy, noEvidence, closed(0.2, 0.4)));
    }
}
