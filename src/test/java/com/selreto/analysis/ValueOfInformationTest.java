/*
 * Checks ValueOfInformation.calculate against closed-form answers. Each test builds a network from
 * the RelevanceTreeInferenceTest fixtures, passes a hypothesis variable, a list of test variables,
 * optional evidence and a relevance tree inference factory, then reads the hypothesis statistic
 * and one test output per test variable, in list order. Chance hypotheses are scored by mutual
 * information, discrete in bits and Gaussian in the default natural-log units. A decision
 * hypothesis is scored by maximum expected utility. The last test covers a certain hypothesis and
 * the inputs that are refused.
 */
package com.selreto.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selreto.Network;
import com.selreto.Variable;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.RelevanceTreeInferenceFactory;
import com.selreto.inference.RelevanceTreeInferenceTest;
import com.selreto.statistics.LogarithmBase;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

public class ValueOfInformationTest {

    /**
     * Binary entropy in bits: the natural-log entropy of (p, 1 - p) divided by ln 2, so hb(0.5) =
     * 1. p must lie strictly between 0 and 1, because at either end 0 * ln 0 evaluates to NaN.
     */
    static double hb(double p) {
        return -(p * Math.log(p) + (1 - p) * Math.log(1 - p)) / Math.log(2);
    }

    /** How much Rain and WetGrass tell about Cloudy in the chain, in bits. */
    @Test
    public void mutualInformationWithTheHypothesis() throws Exception {
        Network network = RelevanceTreeInferenceTest.chain();
        Variable cloudy = network.getVariables().get("Cloudy");
        ValueOfInformationOptions options = new ValueOfInformationOptions();
        // Base two puts every statistic in bits, matching hb; the Gaussian test keeps the default
        // options and gets nats.
        options.setLogarithmBase(LogarithmBase.TWO);

        ValueOfInformationOutput output = ValueOfInformation.calculate(cloudy,
            Arrays.asList(network.getVariables().get("Rain"), network.getVariables().get("WetGrass")),
            new DefaultEvidence(network), new RelevanceTreeInferenceFactory(), options);

        // H(C) = 1 bit; I(C;R) = H(R) - H(R|C) = 1 - Hb(0.2); P(W=T | C) = 0.74 or 0.26, so I(C;W) = 1 - Hb(0.26)
        assertEquals(1.0, output.getHypothesisStatistic(), 1e-12);
        // Test outputs come back in the order of the test list, so index 0 is Rain and index 1 is
        // WetGrass.
        ValueOfInformationTestOutput rain = output.getTestOutputs().get(0);
        assertEquals(ValueOfInformationKind.MUTUAL_INFORMATION, rain.getKind());
        assertEquals(1 - hb(0.2), rain.getHypothesisStatistic(), 1e-12);
        // For mutual information the improvement equals the statistic, whereas for M_E_U it is the
        // gain over the hypothesis statistic.
        assertEquals(1 - hb(0.2), rain.getHypothesisImprovement(), 1e-12);
        assertEquals(1 - hb(0.26), output.getTestOutputs().get(1).getHypothesisStatistic(), 1e-12);
    }

    /** Gaussian path: X ~ N(0, 1), Y = 1 + 2X + N(0, 4); the hypothesis against itself gives its entropy; a narrow X still gains. */
    @Test
    public void gaussianMutualInformation() throws Exception {
        Network network = RelevanceTreeInferenceTest.gaussianChain();
        Variable x = network.getVariables().get("X");

        // X is also passed as its own test variable, and null evidence is accepted in place of an
        // empty DefaultEvidence.
        ValueOfInformationOutput output = ValueOfInformation.calculate(x, Arrays.asList(network.getVariables().get("Y"), x),
            null, new RelevanceTreeInferenceFactory(), new ValueOfInformationOptions());

        // H(X) = 0.5 ln(2 pi e); rho^2 = 2^2 / (1 * 8) = 0.5, I(X;Y) = -0.5 ln(1 - rho^2) = 0.5 ln 2 nats
        assertEquals(0.5 * Math.log(2 * Math.PI * Math.E), output.getHypothesisStatistic(), 1e-12);
        // 0.5 ln 2 is about 0.347 nats; the looser tolerance leaves room for the numeric Gaussian
        // path.
        assertEquals(0.5 * Math.log(2), output.getTestOutputs().get(0).getHypothesisStatistic(), 1e-9);
        // Gaussian test outputs carry no improvement, so it is null rather than zero.
        assertNull(output.getTestOutputs().get(0).getHypothesisImprovement());
        // A continuous hypothesis tested against itself reports its own entropy, not an infinite
        // value.
        assertEquals(output.getHypothesisStatistic(), output.getTestOutputs().get(1).getHypothesisStatistic(), 1e-12);

        // X ~ N(0, 0.01) has a negative entropy, yet Y still tells about X: rho^2 = 0.02^2 / (0.01 * 4.04) = 1 / 101
        RelevanceTreeInferenceTest.setGaussian(network.getNodes().get("X"), 0, 0.01);
        output = ValueOfInformation.calculate(x, Arrays.asList(network.getVariables().get("Y")),
            null, new RelevanceTreeInferenceFactory(), new ValueOfInformationOptions());
        // 2 pi e * 0.01 is about 0.171, so the entropy is about -0.88 nats, below zero.
        assertEquals(0.5 * Math.log(2 * Math.PI * Math.E * 0.01), output.getHypothesisStatistic(), 1e-12);
        // Var(Y) = 4 * 0.01 + 4 = 4.04 and Cov(X, Y) = 2 * 0.01 = 0.02, so 1 - rho^2 = 100 / 101
        // and I = 0.5 ln(101 / 100).
        assertEquals(0.5 * Math.log(101.0 / 100.0), output.getTestOutputs().get(0).getHypothesisStatistic(), 1e-9);
    }

    /** Decision graph: the expected value of learning the weather before choosing the umbrella. */
    @Test
    public void maximumExpectedUtilityOnADecisionGraph() throws Exception {
        // utilities (Sun, Take) 20, (Sun, Leave) 100, (Rain, Take) 70, (Rain, Leave) 0
        Network network = RelevanceTreeInferenceTest.umbrella();
        Variable decision = network.getVariables().get("Umbrella");

        // A decision hypothesis switches the statistic from mutual information to maximum expected
        // utility.
        ValueOfInformationOutput output = ValueOfInformation.calculate(decision, Arrays.asList(network.getVariables().get("Weather")),
            null, new RelevanceTreeInferenceFactory(), new ValueOfInformationOptions());

        // MEU = max(0.7 * 20 + 0.3 * 70, 0.7 * 100) = 70; knowing the weather: 0.7 * 100 + 0.3 * 70 = 91
        assertEquals(70.0, output.getHypothesisStatistic(), 1e-9);
        ValueOfInformationTestOutput test = output.getTestOutputs().get(0);
        assertEquals(ValueOfInformationKind.M_E_U, test.getKind());
        assertEquals(91.0, test.getHypothesisStatistic(), 1e-9);
        // The improvement is the value of the information: 91 - 70 = 21.
        assertEquals(21.0, test.getHypothesisImprovement(), 1e-9);
        // A chance hypothesis with a decision as its test variable is refused with
        // UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> ValueOfInformation.calculate(network.getVariables().get("Weather"),
            Arrays.asList(decision), null, new RelevanceTreeInferenceFactory(), new ValueOfInformationOptions()));
    }

    /** Rules: a known hypothesis gives zeros; evidence on the hypothesis and foreign test variables are refused. */
    @Test
    public void knownHypothesisAndRefusals() throws Exception {
        Network network = RelevanceTreeInferenceTest.chain();
        Variable cloudy = network.getVariables().get("Cloudy");
        Variable rain = network.getVariables().get("Rain");
        DefaultEvidence evidence = new DefaultEvidence(network);
        // Making Cloudy certain (0, 1) gives it zero entropy, so both statistics are expected to
        // be exactly 0, with zero tolerance.
        RelevanceTreeInferenceTest.setTable(network.getNodes().get("Cloudy"), 0.0, 1.0);

        ValueOfInformationOutput output = ValueOfInformation.calculate(cloudy, Arrays.asList(rain), evidence,
            new RelevanceTreeInferenceFactory(), new ValueOfInformationOptions());

        assertEquals(0.0, output.getHypothesisStatistic(), 0.0);
        assertEquals(0.0, output.getTestOutputs().get(0).getHypothesisStatistic(), 0.0);
        // Hard evidence on the hypothesis itself makes the next call fail with
        // IllegalArgumentException.
        evidence.setState(cloudy.getStates().get("True"));
        assertThrows(IllegalArgumentException.class, () -> ValueOfInformation.calculate(cloudy, Arrays.asList(rain), evidence,
            new RelevanceTreeInferenceFactory(), new ValueOfInformationOptions()));
        // A second chain builds distinct objects, so this Rain shares only its name with the first
        // network and is rejected.
        Variable foreign = RelevanceTreeInferenceTest.chain().getVariables().get("Rain");
        assertThrows(IllegalArgumentException.class, () -> ValueOfInformation.calculate(cloudy, Arrays.asList(foreign), null,
            new RelevanceTreeInferenceFactory(), new ValueOfInformationOptions()));
    }
}
