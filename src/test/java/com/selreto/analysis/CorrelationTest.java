/*
 * Checks that Correlation.fromCovariance turns the covariance of a conditional linear Gaussian
 * over continuous X and Y into a correlation matrix for one state of the discrete parent A. The
 * state can be picked either as a State object or as an index.
 */
package com.selreto.analysis;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.selreto.CLGaussian;
import com.selreto.Node;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableValueType;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class CorrelationTest {

    @Test
    void correlationOfTwoGaussiansInOneDiscreteState() {
        Variable a = new Node("A", new String[] {"a0", "a1"}).getVariables().get(0);
        Variable x = new Node("X", VariableValueType.CONTINUOUS).getVariables().get(0);
        Variable y = new Node("Y", VariableValueType.CONTINUOUS).getVariables().get(0);
        // A comes first in the context list. In setCovariance the first index picks A's state, and
        // the next two pick X (0) and Y (1).
        CLGaussian gaussian = new CLGaussian(Arrays.asList(new VariableContext(a), new VariableContext(x), new VariableContext(y)));
        // State a0 gets unit variances and no cross term, so its correlation matrix is the
        // identity.
        gaussian.setCovariance(0, 0, 0, 1);
        gaussian.setCovariance(0, 1, 1, 1);
        gaussian.setCovariance(1, 0, 0, 4);
        gaussian.setCovariance(1, 1, 1, 9);
        // Only entry (0, 1) is set for a1, yet the expected matrix has -0.5 in both off-diagonal
        // cells.
        gaussian.setCovariance(1, 0, 1, -3);
        // in a1: -3 / (sqrt 4 * sqrt 9) = -.5; in a0 the covariance is 0
        double[][] expected = {{1, -0.5}, {-0.5, 1}};
        double[][] rho = Correlation.fromCovariance(gaussian, a.getStates().get(1));
        assertArrayEquals(expected[0], rho[0], 1e-12);
        assertArrayEquals(expected[1], rho[1], 1e-12);
        // Index 0 selects a0 directly. Its first row is (1, 0) because X and Y do not covary
        // there.
        assertArrayEquals(new double[] {1, 0}, Correlation.fromCovariance(gaussian, 0)[0], 1e-12);
    }
}
