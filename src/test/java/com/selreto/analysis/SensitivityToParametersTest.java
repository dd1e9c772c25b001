/*
 * Tests SensitivityToParameters on the Cloudy -> Rain -> WetGrass chain. There a posterior P(h |
 * e) is (alpha x + beta) / (gamma x + delta) in one parameter x, or a ratio of bilinear terms in
 * two parameters. The static helpers build the states, the P(Rain=T | Cloudy=T) parameter and the
 * WetGrass=True evidence, which ParameterTuningTest reuses. The checks cover the coefficients, the
 * current parameter value and posterior, the derivative, evaluation at other values, results after
 * a table edit, and refusals.
 */
package com.selreto.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selreto.Network;
import com.selreto.Node;
import com.selreto.State;
import com.selreto.Variable;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.RelevanceTreeInferenceFactory;
import com.selreto.inference.RelevanceTreeInferenceTest;
import org.junit.jupiter.api.Test;

public class SensitivityToParametersTest {

    private final Network network = RelevanceTreeInferenceTest.chain();
    /**
     * One instance serves every call within a test; networkChangesAndRefusals checks that its
     * results follow table edits made between calls.
     */
    private final SensitivityToParameters sensitivity = new SensitivityToParameters(network, new RelevanceTreeInferenceFactory());

    static State state(Network network, String variable, String state) {
        return network.getVariables().get(variable).getStates().get(state);
    }

    /** x = P(Rain=T | Cloudy=T) = 0.8 in the chain. */
    static ParameterReference rainGivenCloudy(Network network) {
        // The parent state comes first and the node's own state last, naming the cell P(Rain=True
        // | Cloudy=True).
        return new ParameterReference(network.getNodes().get("Rain"),
            new State[] {state(network, "Cloudy", "True"), state(network, "Rain", "True")});
    }

    /** Evidence WetGrass=True on the chain. */
    static DefaultEvidence wet(Network network) {
        return RelevanceTreeInferenceTest.observeTrue(network, "WetGrass");
    }

    /** One-way: P(C=T | W=T) as a function of x = P(R=T | C=T). */
    @Test
    public void oneWay() {
        // The arguments are the evidence, the hypothesis state, then the parameter.
        SensitivityFunctionOneWay f = sensitivity.oneWay(wet(network), state(network, "Cloudy", "True"), rainGivenCloudy(network));

        // P(e,h) = 0.5 (0.9 x + 0.1 (1 - x)) = 0.4 x + 0.05; P(e) = P(e,h) + 0.5 (0.2 * 0.9 + 0.8 * 0.1) = 0.4 x + 0.18
        assertEquals(0.4, f.getAlpha(), 1e-9);
        assertEquals(0.05, f.getBeta(), 1e-9);
        assertEquals(0.4, f.getGamma(), 1e-9);
        assertEquals(0.18, f.getDelta(), 1e-9);
        assertEquals(0.8, f.getParameterValue(), 1e-12);
        // At x = 0.8: (0.32 + 0.05) / (0.32 + 0.18) = 0.37 / 0.5 = 0.74.
        assertEquals(0.74, f.getProbabilityHypothesisGivenEvidence(), 1e-9);
        // f'(x) = (alpha delta - beta gamma) / (gamma x + delta)^2 = 0.052 / 0.25
        assertEquals(0.208, f.getSensitivityValue(), 1e-9);
        // At x = 0 only beta / delta remains, about 0.278.
        assertEquals(0.05 / 0.18, f.evaluate(0), 1e-9);
    }

    /** Two-way: x1 = P(R=T | C=T) = 0.8, x2 = P(W=T | R=T) = 0.9. */
    @Test
    public void twoWay() {
        ParameterReference wetGivenRain = new ParameterReference(network.getNodes().get("WetGrass"),
            new State[] {state(network, "Rain", "True"), state(network, "WetGrass", "True")});

        SensitivityFunctionTwoWay f = sensitivity.twoWay(wet(network), state(network, "Cloudy", "True"), rainGivenCloudy(network), wetGivenRain);

        // P(e,h) = 0.5 (x1 x2 + 0.1 (1 - x1)) = 0.5 x1 x2 - 0.05 x1 + 0.05
        // P(e) = P(e,h) + 0.5 (0.2 x2 + 0.8 * 0.1) = 0.5 x1 x2 - 0.05 x1 + 0.1 x2 + 0.09
        double[] expected = {0.5, -0.05, 0, 0.05, 0.5, -0.05, 0.1, 0.09};
        // Numerator and denominator each take the form a x1 x2 + b x1 + c x2 + d. The first four
        // getters hold the numerator's coefficients and the last four the denominator's, as the
        // expected array shows.
        double[] actual = {f.getAlpha1(), f.getBeta1(), f.getGamma1(), f.getDelta1(), f.getAlpha2(), f.getBeta2(), f.getGamma2(), f.getDelta2()};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], actual[i], 1e-9);
        }
        // At the current x1 = 0.8 and x2 = 0.9: 0.36 - 0.04 + 0.05 = 0.37, over 0.37 + 0.09 + 0.04
        // = 0.5, giving 0.74.
        assertEquals(0.74, f.getProbabilityHypothesisGivenEvidence(), 1e-9);
        // x1 = 0.5, x2 = 0.5: (0.125 - 0.025 + 0.05) / (0.125 - 0.025 + 0.05 + 0.09) = 0.15 / 0.24
        assertEquals(0.15 / 0.24, f.evaluate(0.5, 0.5), 1e-9);
    }

    /** Rules: the cache follows changes to the network; refusals for hypothesis evidence and extreme parameters. */
    @Test
    public void networkChangesAndRefusals() {
        State cloudyTrue = state(network, "Cloudy", "True");
        // This first call comes before the table edit, so the next call must not give back the old
        // coefficients.
        sensitivity.oneWay(wet(network), cloudyTrue, rainGivenCloudy(network));

        // P(C=T) 0.5 -> 0.2: P(e,h) = 0.2 (0.8 x + 0.1), P(e) = P(e,h) + 0.8 * 0.26
        RelevanceTreeInferenceTest.setTable(network.getNodes().get("Cloudy"), 0.8, 0.2);
        SensitivityFunctionOneWay f = sensitivity.oneWay(wet(network), cloudyTrue, rainGivenCloudy(network));
        // alpha = 0.2 * 0.8, because the prior of Cloudy=True now scales x.
        assertEquals(0.16, f.getAlpha(), 1e-9);
        // 0.02 = 0.2 * 0.1 from the hypothesis side. 0.208 = 0.8 * 0.26, where 0.26 = 0.2 * 0.9 +
        // 0.8 * 0.1 is P(W=T | C=F).
        assertEquals(0.02 + 0.208, f.getDelta(), 1e-9);

        DefaultEvidence onHypothesis = wet(network);
        // This evidence now also observes Cloudy, the hypothesis variable.
        onHypothesis.setState(cloudyTrue);
        assertThrows(IllegalArgumentException.class, () -> sensitivity.oneWay(onHypothesis, cloudyTrue, rainGivenCloudy(network)));
        Node cloudy = network.getNodes().get("Cloudy");
        // The table order is False then True, as the edit above shows, so this makes
        // P(Cloudy=True) = 1.
        RelevanceTreeInferenceTest.setTable(cloudy, 0.0, 1.0);
        ParameterReference extreme = new ParameterReference(cloudy, new State[] {cloudyTrue});
        // With the parameter at the extreme value 1, oneWay throws UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> sensitivity.oneWay(wet(network), state(network, "Rain", "True"), extreme));
    }
}
