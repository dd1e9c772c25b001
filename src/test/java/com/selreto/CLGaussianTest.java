package com.selreto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

/** Conditional linear Gaussians: X ~ N(1, 4), Y | X ~ N(2 + 3 X, 1). */
class CLGaussianTest {

    // X is created first, so it sorts before Y although it is Y's tail
    private static final Variable X = new Variable("X", VariableValueType.CONTINUOUS);
    private static final Variable Y = new Variable("Y", VariableValueType.CONTINUOUS);

    /** Y | X. */
    private static CLGaussian chain() {
        CLGaussian gy = new CLGaussian(Arrays.asList(new VariableContext(Y, HeadTail.HEAD), new VariableContext(X, HeadTail.TAIL)));
        gy.setMean(0, 0, 2);
        gy.setVariance(0, 0, 1);
        gy.setWeight(0, 0, 0, 3);
        return gy;
    }

    @Test
    void marginalAndConditionalOfAChainMatchTheClosedForm() {
        // Y ~ N(2 + 3 * 1, 9 * 4 + 1) = N(5, 37); cov(X, Y) = 3 * 4 = 12;
        // X | Y ~ N(1 + 12 / 37 (Y - 5), 4 - 144 / 37) = N(-23 / 37 + 12 / 37 Y, 4 / 37)
        CLGaussian gx = new CLGaussian(X);
        gx.setMean(0, 0, 1);
        gx.setVariance(0, 0, 4);
        CLGaussian joint = (CLGaussian) gx.multiply(chain());
        CLGaussian y = new CLGaussian(Y);
        y.marginalize(joint);
        assertEquals(5, y.getMean(0, 0), 1e-12);
        assertEquals(37, y.getVariance(0, 0), 1e-12);
        CLGaussian xGivenY = (CLGaussian) joint.divide(y);
        assertEquals(X, xGivenY.getSortedContinuousHead().get(0).getVariable());
        assertEquals(Y, xGivenY.getSortedContinuousTail().get(0).getVariable());
        assertEquals(-23.0 / 37, xGivenY.getMean(0, 0), 1e-12);
        assertEquals(12.0 / 37, xGivenY.getWeight(0, 0, 0), 1e-12);
        assertEquals(4.0 / 37, xGivenY.getVariance(0, 0), 1e-12);
    }

    @Test
    void mixtureMarginalizesToItsMoments() {
        // D = (0.3, 0.7), X | D ~ N(0, 1), N(10, 4): mean 0.7 * 10 = 7,
        // variance 0.3 * 1 + 0.7 * 4 + 0.3 * 0.7 * (10 - 0) ^ 2 = 24.1
        Variable d = new Variable("D", 2);
        CLGaussian mixture = new CLGaussian(Arrays.asList(new VariableContext(d), new VariableContext(X)));
        mixture.getTable().copyFrom(new double[] {0.3, 0.7});
        mixture.setVariance(0, 0, 1);
        mixture.setMean(1, 0, 10);
        mixture.setVariance(1, 0, 4);
        CLGaussian x = new CLGaussian(X);
        x.marginalize(mixture);
        assertEquals(1, x.getTable().get(0), 1e-12);
        assertEquals(7, x.getMean(0, 0), 1e-12);
        assertEquals(24.1, x.getVariance(0, 0), 1e-12);
        // instantiating D = 1 keeps that component (D was created after X, so it sorts second)
        CLGaussian second = (CLGaussian) mixture.instantiate(new Double[] {null, 1.0});
        assertEquals(10, second.getMean(0, 0), 0);
        assertEquals(0.7, second.getTable().get(0), 0);
    }

    @Test
    void sortedVariablesAreOneListAndInstantiateFollowsIt() {
        // a tail that sorts before the head: one list X, Y; X = 2 gives Y ~ N(2 + 3 * 2, 1)
        CLGaussian gy = chain();
        assertEquals(X, gy.getSortedVariables().get(0).getVariable());
        assertEquals(Y, gy.getSortedVariables().get(1).getVariable());
        CLGaussian y = (CLGaussian) gy.instantiate(new Double[] {2.0, null});
        assertEquals(8, y.getMean(0, 0), 1e-12);
        assertEquals(0, y.getSortedContinuousTail().size());
        assertNull(y.getOwner());
        // a copy is independent
        CLGaussian copy = gy.copy();
        copy.setWeight(0, 0, 0, 5);
        assertEquals(3, gy.getWeight(0, 0, 0), 0);
    }
}
