/*
 * Cumulative Student t distribution for nu > 0 degrees of freedom. It uses the unregularized
 * incomplete beta from ErrorFunction, divided by the complete beta.
 */
package com.selreto.learning.structure;

final class StudentTDistribution
{

    private double degreesOfFreedom;

    public StudentTDistribution(double nu)
    {
        if (nu <= 0.0)
        {
            throw new IllegalArgumentException("nu");
        }

        degreesOfFreedom = nu;
    }

    public final double studentTCdf(double x)
    {
        if (Double.isNaN(x))
        {
            throw new IllegalArgumentException("NaN detected");
        }

        final double xSq = x * x;

        // Negative x gives half the regularized beta at nu/(nu+x²). Otherwise the result is half
        // of one plus the central mass, so x = 0 yields exactly 0.5.
        if (x < 0.0)
        {
            return 0.5 * ErrorFunction.betaInc(degreesOfFreedom * 0.5, 0.5, degreesOfFreedom / (degreesOfFreedom + xSq)) / ErrorFunction.beta(0.5,degreesOfFreedom * 0.5);
        }

        return 0.5 * (1.0 + ErrorFunction.betaInc(0.5, degreesOfFreedom * 0.5, xSq / (degreesOfFreedom + xSq)) / ErrorFunction.beta(0.5,degreesOfFreedom * 0.5));
    }
}
