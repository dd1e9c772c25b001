/*
 * Tests Impact.calculate on the Cloudy -> Rain -> WetGrass chain, with Cloudy and WetGrass
 * observed True, to measure how subsets of that evidence move the posterior of Rain. Each output
 * item has flags for the evidence it keeps and the chosen state's probability under that subset.
 * It also has the difference and lift against no evidence and against all evidence, plus KL
 * divergences over the whole Rain distribution. The second test covers the EXCLUDE subset method,
 * the overload without a hypothesis state, and refusal of non-hard evidence.
 */
package com.selreto.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selreto.Network;
import com.selreto.Variable;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.RelevanceTreeInferenceTest;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

public class ImpactTest {

    /**
     * JUnit 5 builds a new test instance per method by default, so the evidence changed at the end
     * of the second test does not reach the first.
     */
    private final Network network = RelevanceTreeInferenceTest.chain();
    private final Variable cloudy = network.getVariables().get("Cloudy");
    private final Variable rain = network.getVariables().get("Rain");
    private final Variable wet = network.getVariables().get("WetGrass");
    private final DefaultEvidence evidence = RelevanceTreeInferenceTest.observeTrue(network, "Cloudy", "WetGrass");

    /** Impact of Cloudy=True and WetGrass=True on Rain=True in the Cloudy -> Rain -> WetGrass chain. */
    @Test
    public void impactOfEachEvidenceItem() throws Exception {
        // Here item 0 keeps Cloudy alone and item 1 keeps WetGrass alone, matching the order of
        // the analysed list.
        ImpactOutput output = Impact.calculate(network, rain, rain.getStates().get("True"), evidence, Arrays.asList(cloudy, wet), new ImpactOptions());

        // none: P(R=T) = 0.5; all: P(R=T | C=T, W=T) = 0.8 * 0.9 / (0.8 * 0.9 + 0.2 * 0.1) = 0.72 / 0.74
        assertEquals(0.5, output.getHypothesis().getStateProbabilityNone(), 1e-12);
        assertEquals(0.72 / 0.74, output.getHypothesis().getStateProbabilityAll(), 1e-12);
        assertEquals(2, output.getItems().size());
        ImpactOutputItem c = output.getItems().get(0);
        assertEquals(Arrays.asList(true, false), c.getEvidenceFlags());
        // this = P(R=T | C=T) = 0.8
        assertEquals(0.8, c.getStateProbability(), 1e-12);
        // The difference is this minus none, 0.8 - 0.5. The lift is the ratio, 0.8 / 0.5.
        assertEquals(0.3, c.getStateThisDiffNone(), 1e-12);
        assertEquals(1.6, c.getStateThisLiftNone(), 1e-12);
        // Against all evidence the order flips to all minus this and all over this: (0.72 / 0.74)
        // / 0.8 = 0.9 / 0.74.
        assertEquals(0.72 / 0.74 - 0.8, c.getStateAllDiffThis(), 1e-12);
        assertEquals(0.9 / 0.74, c.getStateAllLiftThis(), 1e-12);
        // D((0.2, 0.8) || (0.5, 0.5)) nats
        assertEquals(0.2 * Math.log(0.4) + 0.8 * Math.log(1.6), c.getKLDivergenceFromNone(), 1e-12);
        // D((0.02, 0.72)/0.74 || (0.2, 0.8)) nats
        double p0 = 0.02 / 0.74, p1 = 0.72 / 0.74;
        // Both KL values run over the two Rain states, False first, so the full distribution is
        // compared, not only the chosen state.
        assertEquals(p0 * Math.log(p0 / 0.2) + p1 * Math.log(p1 / 0.8), c.getKLDivergenceToAll(), 1e-12);
        // this = P(R=T | W=T) = 0.5 * 0.9 / 0.5 = 0.9
        assertEquals(Arrays.asList(false, true), output.getItems().get(1).getEvidenceFlags());
        assertEquals(0.9, output.getItems().get(1).getStateProbability(), 1e-12);
    }

    /** Rules: EXCLUDE analyses leave-one-out subsets; without a state only the KL values are given; non-hard evidence is refused. */
    @Test
    public void excludeSubsetsAndRefusals() throws Exception {
        ImpactOptions options = new ImpactOptions();
        options.setSubsetMethod(ImpactSubsetMethod.EXCLUDE);

        ImpactOutput output = Impact.calculate(network, rain, evidence, Arrays.asList(cloudy, wet), options);

        // excluding Cloudy leaves W=T: P(R | W=T) = (0.1, 0.9); D((0.1, 0.9) || (0.5, 0.5)) nats
        ImpactOutputItem item = output.getItems().get(0);
        // With EXCLUDE the first item drops Cloudy, so its flags are the complement of the default
        // method's first item.
        assertEquals(Arrays.asList(false, true), item.getEvidenceFlags());
        assertEquals(null, item.getStateProbability());
        // 0.1 ln 0.2 + 0.9 ln 1.8 is about -0.161 + 0.529 = 0.368 nats.
        assertEquals(0.1 * Math.log(0.2) + 0.9 * Math.log(1.8), item.getKLDivergenceFromNone(), 1e-12);

        evidence.clear(wet);
        // WetGrass now carries a weight per state instead of one observed state, and calculate
        // refuses that with IllegalArgumentException.
        evidence.setStates(wet, new double[] {0.5, 1.0});
        assertThrows(IllegalArgumentException.class,
            () -> Impact.calculate(network, rain, evidence, Arrays.asList(cloudy, wet), new ImpactOptions()));
    }
}
