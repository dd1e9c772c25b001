package com.selreto.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selreto.Network;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;
import com.selreto.inference.RelevanceTreeInferenceTest;
import java.util.Collections;
import org.junit.jupiter.api.Test;

class AssociationTest {

    static AssociationPairOutput associate(Network network, String x, String y, Evidence evidence) throws Exception {
        AssociationPair pair = new AssociationPair(network.getVariables().get(x), network.getVariables().get(y));
        return Association.calculate(Collections.singletonList(pair), evidence, new AssociationOptions()).getPairOutputs().get(0);
    }

    @Test
    void mutualInformationOfCloudyAndRain() throws Exception {
        Network network = RelevanceTreeInferenceTest.chain();
        AssociationPairOutput out = associate(network, "Cloudy", "Rain", null);
        // P(C) = P(R) = (.5, .5), R|C flips with .2: MI = H(R) - H(R|C) = ln 2 - H(.2, .8) nats
        double mi = Math.log(2) - (-0.2 * Math.log(0.2) - 0.8 * Math.log(0.8));
        assertEquals(mi, out.getMutualInformation(), 1e-9);
        assertEquals(Math.log(2), out.getEntropyX(), 1e-9);
        assertEquals(Math.log(2), out.getEntropyY(), 1e-9);
        assertEquals(mi / Math.log(2), out.getProficiencyXGivenY(), 1e-9);
        assertEquals(mi / Math.log(2), out.getProficiencyYGivenX(), 1e-9);
        assertEquals(mi / Math.log(2), out.getSymmetricMutualInformation(), 1e-9);
    }

    @Test
    void evidenceGaussianPairsAndBadPairs() throws Exception {
        Network network = RelevanceTreeInferenceTest.chain();
        Evidence evidence = new DefaultEvidence(network);
        evidence.setState(network.getVariables().get("Rain"), 1);
        // given Rain, Cloudy and WetGrass are independent: MI 0, and H(WetGrass) = H(.1, .9), proficiency 0
        AssociationPairOutput given = associate(network, "Cloudy", "WetGrass", evidence);
        assertEquals(0, given.getMutualInformation(), 1e-9);
        assertEquals(-0.1 * Math.log(0.1) - 0.9 * Math.log(0.9), given.getEntropyY(), 1e-9);
        assertEquals(0, given.getProficiencyYGivenX(), 1e-9);

        // X ~ N(0,1), Y = 1 + 2X + N(0,4): var Y 8, cov 2, rho^2 = 1/2, MI = -ln(1 - rho^2)/2 = ln(2)/2,
        // H(X) = ln(2 pi e)/2
        AssociationPairOutput continuous = associate(RelevanceTreeInferenceTest.gaussianChain(), "X", "Y", null);
        assertEquals(Math.log(2) / 2, continuous.getMutualInformation(), 1e-9);
        assertEquals(Math.log(2 * Math.PI * Math.E) / 2, continuous.getEntropyX(), 1e-9);

        // A (.3, .7) -> X, X | a ~ N(0 or 2, 1). X is measured by its fitted Gaussian, variance 1 + 2^2 * .3 * .7 = 1.84;
        // H(A, X) = H(A) + ln(2 pi e)/2 is sampled, so MI = H(A) + H_fit(X) - H(A, X) = ln(1.84)/2 up to sampling error
        AssociationPairOutput mixed = associate(RelevanceTreeInferenceTest.mixture(), "A", "X", null);
        assertEquals(Math.log(2 * Math.PI * Math.E * 1.84) / 2, mixed.getEntropyY(), 1e-9);
        assertEquals(Math.log(1.84) / 2, mixed.getMutualInformation(), 0.01);

        assertThrows(IllegalArgumentException.class, () -> Association.calculate(Collections.emptyList(), null, new AssociationOptions()));
    }
}
