package com.selreto.analysis;

public interface EmpiricalDensity {
    /**
     * Gets a double that represents the cumulative distribution function.
     *
     * @param x The argument.
     * @return  The cumulative distribution function.
     */
    double cdf(double x);

    /**
     * Gets a double that represents the inverse of the cumulative distribution function.
     * <p>
     * This is also known as the quantile function.
     * <p>
     * This function does not support values of probability of 0 or 1.
     *
     * @param p The probability of the argument to the cumulative distribution function.
     * @return  The inverse cumulative distribution function.
     */
    double inverseCdf(double p);
}
