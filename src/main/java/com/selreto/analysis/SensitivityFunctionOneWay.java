/*
 * Holds the four coefficients of a one-parameter rational sensitivity function, together with its
 * value and slope at the parameter's current value, both computed once in the constructor.
 * evaluate and evaluateDeriv reject arguments outside [0,1] with IllegalArgumentException. A zero
 * denominator is not checked and yields infinity or NaN by double arithmetic.
 */
package com.selreto.analysis;

/**
 * Sensitivity function of a single parameter.
 * <p/>
 * The function is defined as F(t) = (alpha.t + beta) / (gamma.t + delta) where t is between 0 and 1 (the parameter value being investigated).
 */
public final class SensitivityFunctionOneWay {
    /**
     * Package-private. Construction throws if parameterValue lies outside [0,1], because the
     * constructor evaluates the function at that point.
     */
    SensitivityFunctionOneWay(double parameterValue, double a, double b, double c, double d) {
        alpha = a;
        beta = b;
        gamma = c;
        delta = d;
        this.parameterValue = parameterValue;

        this.sensitivityValue = evaluateDeriv(parameterValue);
        this.probabilityHypothesisGivenEvidence = evaluate(parameterValue);
    }

    public final double evaluate(double t) {
        if (t < 0 || t > 1) {
            throw new IllegalArgumentException("t must be in the range [0,1]");
        }

        return (alpha * t + beta) / (gamma * t + delta);
    }

    public final double evaluateDeriv(double t) {
        if (t < 0 || t > 1) {
            throw new IllegalArgumentException("t must be in the range [0,1]");
        }

        double denominator = gamma * t + delta;

        // Quotient rule: the derivative of (αt+β)/(γt+δ) is (αδ−βγ)/(γt+δ)², so the slope has the
        // same sign for every t. E.g. α=1, β=0, γ=0, δ=2 gives F = t/2 and a slope of 0.5
        // everywhere.
        return (alpha * delta - beta * gamma) / (denominator * denominator);
    }

    private double alpha;
    private double beta;
    private double gamma;
    private double delta;

    private double sensitivityValue;

    private double parameterValue;
    private double probabilityHypothesisGivenEvidence;

    public final double getParameterValue() {
        return parameterValue;
    }

    public final double getProbabilityHypothesisGivenEvidence() {
        return probabilityHypothesisGivenEvidence;
    }

    public final double getSensitivityValue() {
        return sensitivityValue;
    }

    public final double getAlpha() {
        return alpha;
    }

    public final double getBeta() {
        return beta;
    }

    public final double getGamma() {
        return gamma;
    }

    public final double getDelta() {
        return delta;
    }
}
