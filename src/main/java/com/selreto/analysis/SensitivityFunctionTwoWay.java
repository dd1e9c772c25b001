/*
 * Holds the eight coefficients of a two-parameter rational sensitivity function, whose numerator
 * and denominator are each bilinear in t1 and t2, plus the two parameter values it was built at.
 * The constructor evaluates the function once at those values and stores the result; only evaluate
 * recomputes it. Both arguments must lie in [0,1] or IllegalArgumentException is thrown. A zero
 * denominator gives infinity or NaN rather than an exception.
 */
package com.selreto.analysis;

/**
 * Sensitivity function of two parameters.
 * <p/>
 * The function is defined as F(t1, t2) = (alpha1.t1.t2 + beta1.t1 + gamma1.t2 + delta1) / (alpha2.t1.t2 + beta2.t1 + gamma2.t2 + delta2)
 * where t1 and t2 are between 0 and 1 (the parameter values being investigated).
 */
public final class SensitivityFunctionTwoWay {
    /**
     * Package-private. alpha1 to delta1 are the numerator terms for t1·t2, t1, t2 and the
     * constant, and alpha2 to delta2 are the matching denominator terms. Parameter values outside
     * [0,1] make construction throw.
     */
    SensitivityFunctionTwoWay(double parameterValue1, double parameterValue2,
                              double alpha1,
                              double beta1,
                              double gamma1,
                              double delta1,
                              double alpha2,
                              double beta2,
                              double gamma2,
                              double delta2) {
        this.alpha1 = alpha1;
        this.alpha2 = alpha2;
        this.beta1 = beta1;
        this.beta2 = beta2;
        this.gamma1 = gamma1;
        this.gamma2 = gamma2;
        this.delta1 = delta1;
        this.delta2 = delta2;
        this.parameterValue1 = parameterValue1;
        this.parameterValue2 = parameterValue2;

        this.probabilityHypothesisGivenEvidence = evaluate(parameterValue1, parameterValue2);
    }

    public final double evaluate(double t1, double t2) {
        if (t1 < 0 || t1 > 1) {
            throw new IllegalArgumentException("t1 must be in the range [0,1]");
        }

        if (t2 < 0 || t2 > 1) {
            throw new IllegalArgumentException("t2 must be in the range [0,1]");
        }

        // Example: numerator coefficients 0, 1, 0, 0 and denominator coefficients 0, 0, 0, 1 give
        // F = t1, so F(0.4, 0.9) = 0.4 whatever t2 is.
        return (alpha1 * t1 * t2 + beta1 * t1 + gamma1 * t2 + delta1) / (alpha2 * t1 * t2 + beta2 * t1 + gamma2 * t2 + delta2);
    }


    private double alpha1;
    private double alpha2;


    private double beta1;
    private double beta2;


    private double gamma1;
    private double gamma2;

    private double delta1;
    private double delta2;

    private double parameterValue1;
    private double parameterValue2;

    private double probabilityHypothesisGivenEvidence;

    public final double getParameterValue1() {
        return parameterValue1;
    }

    public final double getParameterValue2() {
        return parameterValue2;
    }

    public final double getProbabilityHypothesisGivenEvidence() {
        return probabilityHypothesisGivenEvidence;
    }

    public final double getAlpha1() {
        return alpha1;
    }

    public final double getAlpha2() {
        return alpha2;
    }

    public final double getBeta1() {
        return beta1;
    }

    public final double getBeta2() {
        return beta2;
    }

    public final double getGamma1() {
        return gamma1;
    }

    public final double getGamma2() {
        return gamma2;
    }

    public final double getDelta1() {
        return delta1;
    }

    public final double getDelta2() {
        return delta2;
    }
}
