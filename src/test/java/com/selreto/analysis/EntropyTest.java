/*
 * Checks Entropy.calculate on a joint table over Cloudy and Rain from the Cloudy -> Rain ->
 * WetGrass chain. It covers total entropy in bits and in nats, entropy conditional on a list of
 * variables, and refusal of a conditional table.
 */
package com.selreto.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selreto.Network;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.inference.RelevanceTreeInferenceTest;
import java.util.Collections;
import org.junit.jupiter.api.Test;

class EntropyTest {

    @Test
    void jointAndConditionalEntropyOfCloudyAndRain() {
        Network network = RelevanceTreeInferenceTest.chain();
        Variable cloudy = network.getVariables().get("Cloudy");
        Table joint = new Table(new Variable[] {cloudy, network.getVariables().get("Rain")});
        // P(C, R) = .5 * (.8, .2, .2, .8)
        joint.copyFrom(new double[] {0.4, 0.1, 0.1, 0.4});
        // H(C, R) = H(C) + H(R|C) = 1 + H2(.2) bits, H2(.2) = -.2 log2 .2 - .8 log2 .8
        double h2 = (-0.2 * Math.log(0.2) - 0.8 * Math.log(0.8)) / Math.log(2);
        assertEquals(1 + h2, Entropy.calculate(joint, EntropyLogarithmBase.TWO), 1e-9);
        // Changing the base only rescales the result: nats are bits times ln 2, so about 1.722
        // bits is about 1.193 nats.
        assertEquals((1 + h2) * Math.log(2), Entropy.calculate(joint, EntropyLogarithmBase.NATURAL), 1e-9);
        // Conditioning on Cloudy leaves H(R | C) = H(C, R) - H(C) = H2(.2), about 0.722 bits,
        // since each Cloudy state splits Rain .8 / .2.
        assertEquals(h2, Entropy.calculate(joint, Collections.singletonList(new VariableContext(cloudy)), EntropyLogarithmBase.TWO), 1e-9);
        // a conditional table P(R | C) has a tail variable and is refused
        Table conditional = (Table) network.getNodes().get("Rain").getDistribution();
        assertThrows(UnsupportedOperationException.class, () -> Entropy.calculate(conditional, EntropyLogarithmBase.NATURAL));
    }
}
