package com.selreto.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selreto.CLGaussian;
import com.selreto.HeadTail;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableValueType;
import java.util.Arrays;
import java.util.Collections;
import org.junit.jupiter.api.Test;

public class StatisticsTest {

    private static final Variable A = new Variable("A", 2);
    private static final Variable B = new Variable("B", 2);
    private static final Variable C = new Variable("C", 2);
    private static final Variable X = new Variable("X", VariableValueType.CONTINUOUS);
    private static final Variable Y = new Variable("Y", VariableValueType.CONTINUOUS);

    private static Table table(Variable v, double... values) {
        Table table = new Table(v);
        table.copyFrom(values);
        return table;
    }

    /** A joint over A, B with P(a,b) = 0.4 when a == b, else 0.1. */
    private static Table joint() {
        Table table = new Table(new Variable[] {A, B});
        table.copyFrom(new double[] {0.4, 0.1, 0.1, 0.4});
        return table;
    }

    /** X, Y jointly Gaussian, zero means, variances 1 and 4, covariance 1.6 (correlation 0.8). */
    private static CLGaussian bivariate() {
        CLGaussian g = new CLGaussian(Arrays.asList(new VariableContext(X), new VariableContext(Y)));
        g.getTable().set(0, 1.0);
        g.setVariance(0, 0, 1.0);
        g.setVariance(0, 1, 4.0);
        g.setCovariance(0, 0, 1, 1.6);
        g.setCovariance(0, 1, 0, 1.6);
        return g;
    }

    private static CLGaussian normal(Variable v, double mean, double variance) {
        CLGaussian g = new CLGaussian(v);
        g.getTable().set(0, 1.0);
        g.setMean(0, 0, mean);
        g.setVariance(0, 0, variance);
        return g;
    }

    /** On tables: entropy, KL, JS and mutual information of discrete distributions. */
    @Test
    public void tableMeasures() {
        // H(0.5, 0.5) = 1 bit
        assertEquals(1.0, Entropy.calculate(table(A, 0.5, 0.5), LogarithmBase.TWO), 1e-12);
        // H(A,B) - H(B) = Hb(0.2) = 0.7219 bits
        double hb = -(0.2 * Math.log(0.2) + 0.8 * Math.log(0.8)) / Math.log(2);
        assertEquals(hb, Entropy.calculate(joint(), Collections.singletonList(new VariableContext(B)), LogarithmBase.TWO), 1e-12);
        // D(P||Q), P = (0.5, 0.5), Q = (0.25, 0.75): 0.5 ln 2 + 0.5 ln(2/3) nats
        double kl = 0.5 * Math.log(2) + 0.5 * Math.log(2.0 / 3.0);
        assertEquals(kl, KullbackLeibler.divergence(table(A, 0.25, 0.75), table(A, 0.5, 0.5), LogarithmBase.NATURAL), 1e-12);
        // disjoint supports: JSD = 1 bit
        assertEquals(1.0, JensenShannon.divergence(table(A, 1, 0), table(A, 0, 1), LogarithmBase.TWO), 1e-12);
        // I(A;B) = H(A) - H(A|B) = 1 - Hb(0.2) bits
        assertEquals(1 - hb, MutualInformation.calculate(joint(), new VariableContext(A), new VariableContext(B), LogarithmBase.TWO), 1e-12);
    }

    /** On Gaussians: closed forms for entropy, KL and mutual information; JS and mixtures sampled. */
    @Test
    public void gaussianMeasures() {
        // H(N(0, 4)) = 0.5 ln(2 pi e 4) nats
        assertEquals(0.5 * Math.log(2 * Math.PI * Math.E * 4), Entropy.calculate(normal(X, 0, 4), LogarithmBase.NATURAL), 1e-12);
        // D(P||Q), P = N(1,1), Q = N(0,4): 0.5 (vp/vq + (mp - mq)^2/vq + ln(vq/vp) - 1) = 0.5 (ln 4 - 0.5) nats
        assertEquals(0.5 * (Math.log(4) - 0.5), KullbackLeibler.divergence(normal(X, 0, 4), normal(X, 1, 1), LogarithmBase.NATURAL), 1e-12);
        // I(X;Y) = -0.5 ln(1 - rho^2), rho = 0.8
        assertEquals(-0.5 * Math.log(1 - 0.64),
            MutualInformation.calculate(bivariate(), new VariableContext(X), new VariableContext(Y), LogarithmBase.NATURAL), 1e-9);
        // sampled: 0 < JSD(N(0,1), N(10,1)) <= ln 2, near ln 2 for far-apart means; identical distributions give ~0
        double far = JensenShannon.divergence(normal(X, 0, 1), normal(X, 10, 1), LogarithmBase.NATURAL);
        assertEquals(Math.log(2), far, 0.02);
        assertEquals(0.0, JensenShannon.divergence(normal(X, 0, 1), normal(X, 0, 1), LogarithmBase.NATURAL), 0.02);
        // sampled: H(A, X) = H(A) + H(X | A) = ln 2 + 0.5 ln(2 pi e) for A uniform and X | a ~ N(mu_a, 1)
        CLGaussian mixed = new CLGaussian(Arrays.asList(new VariableContext(A), new VariableContext(X)));
        mixed.getTable().copyFrom(new double[] {0.5, 0.5});
        mixed.setVariance(0, 0, 1);
        mixed.setMean(1, 0, 3);
        mixed.setVariance(1, 0, 1);
        assertEquals(Math.log(2) + 0.5 * Math.log(2 * Math.PI * Math.E), Entropy.calculate(mixed, LogarithmBase.NATURAL), 0.01);
    }

    /** Rules: conditional mutual information on the Markov chain A -> B -> C: I(A;C|B) = 0, while I(A;C) > 0 on the (A, C) joint. */
    @Test
    public void conditionalMutualInformation() {
        Table chain = new Table(new Variable[] {A, B, C});
        for (int a = 0; a < 2; a++) {
            for (int b = 0; b < 2; b++) {
                for (int c = 0; c < 2; c++) {
                    double value = 0.5 * (a == b ? 0.8 : 0.2) * (b == c ? 0.9 : 0.1);
                    chain.set(chain.getSortedIndex(A.getStates().get(a), B.getStates().get(b), C.getStates().get(c)), value);
                }
            }
        }
        VariableContext a = new VariableContext(A);
        VariableContext c = new VariableContext(C);
        assertEquals(0.0, MutualInformation.calculate(chain, a, c, Collections.singletonList(new VariableContext(B)), LogarithmBase.TWO), 1e-12);
        // P(C = A) = 0.8 * 0.9 + 0.2 * 0.1 = 0.74: I(A;C) = 1 - Hb(0.26) bits
        double hb = -(0.26 * Math.log(0.26) + 0.74 * Math.log(0.74)) / Math.log(2);
        Table ac = new Table(new Variable[] {A, C});
        ac.marginalize(chain);
        assertEquals(1 - hb, MutualInformation.calculate(ac, Arrays.asList(a), Arrays.asList(c), null, LogarithmBase.TWO), 1e-12);
    }

    /** Rules: conditional entropy of a Gaussian, base-2 conversion, and refusals (tail variables, mixed, unnormalized, not positive definite). */
    @Test
    public void rulesAndRefusals() {
        // H(X,Y) - H(Y) = H(X|Y) = 0.5 ln(2 pi e (1 - rho^2) var X) nats; in bits divide by ln 2
        double hxy = 0.5 * Math.log(2 * Math.PI * Math.E * 0.36);
        assertEquals(hxy / Math.log(2), Entropy.calculate(bivariate(), Collections.singletonList(new VariableContext(Y)), LogarithmBase.TWO), 1e-9);
        // the Distribution overload sends a CLGaussian to the Gaussian path
        assertEquals(hxy, Entropy.calculate((com.selreto.Distribution) bivariate(), Collections.singletonList(new VariableContext(Y)), LogarithmBase.NATURAL), 1e-9);
        Table tail = new Table(Collections.singletonList(new VariableContext(A)), HeadTail.TAIL);
        tail.copyFrom(new double[] {0.5, 0.5});
        assertThrows(UnsupportedOperationException.class, () -> Entropy.calculate(tail, LogarithmBase.TWO));
        assertThrows(IllegalArgumentException.class, () -> JensenShannon.divergence(table(A, 0.5, 0.6), table(A, 0.5, 0.5), LogarithmBase.TWO));
        assertThrows(IllegalArgumentException.class, () -> JensenShannon.divergence(table(A, 0.5, 0.5), table(B, 0.5, 0.5), LogarithmBase.TWO));
        CLGaussian mixed = new CLGaussian(Arrays.asList(new VariableContext(A), new VariableContext(X)));
        mixed.getTable().copyFrom(new double[] {0.5, 0.5});
        assertThrows(UnsupportedOperationException.class, () -> JensenShannon.divergence(mixed, mixed, LogarithmBase.TWO));
        // sampled mixture whose second state has covariance 2 > sqrt(1 * 1): not positive definite, refused rather than NaN
        CLGaussian notSpd = new CLGaussian(Arrays.asList(new VariableContext(A), new VariableContext(X), new VariableContext(Y)));
        notSpd.getTable().copyFrom(new double[] {0.5, 0.5});
        for (int state = 0; state < 2; state++) {
            notSpd.setVariance(state, 0, 1);
            notSpd.setVariance(state, 1, 1);
        }
        notSpd.setCovariance(1, 0, 1, 2);
        notSpd.setCovariance(1, 1, 0, 2);
        assertThrows(IllegalStateException.class, () -> Entropy.calculate(notSpd, LogarithmBase.NATURAL));
    }
}
