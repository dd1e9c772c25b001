/*
 * Immutable result holding the coefficient of determination together with the weighted case count
 * and the weighted mean and variance of the actual values. All four values come from the
 * constructor unchanged, and nothing checks that rSquared agrees with the others.
 */
package com.selreto.data;

/**
 * Represents a cross validation test result for a continuous target variable.
 */
public final class R2CrossValidationTestResult implements CrossValidationTestResult
{
    public R2CrossValidationTestResult(double weightedCaseCount, double rSquared, double meanActual, double varianceActual)
    {
        this.weightedCaseCount = weightedCaseCount;
        this.rSquared = rSquared;
        this.meanActual = meanActual;
        this.varianceActual = varianceActual;
    }

    private double weightedCaseCount;
    private double rSquared;
    private double meanActual;
    private double varianceActual;

    /**
     * Coefficient Of Determination (R^2)
     */
    @Override
    public final Double numericValue()
    {
        // Autoboxed to a Double on each call; numericValue and getValue always report the same
        // number.
        return rSquared;
    }

    /**
     * Value of result.
     */
    @Override
    public final Object getValue()
    {
        return rSquared;
    }

    /**
     * Actual weighted case count.
     */
    @Override
    public final double getWeightedCaseCount()
    {
        return weightedCaseCount;
    }

    /**
     * Weighted mean of actual values.
     */
    public final double getMeanActual()
    {
        return meanActual;
    }

    /**
     * Weighted variance of actual values.
     */
    public final double getVarianceActual()
    {
        return varianceActual;
    }
}
