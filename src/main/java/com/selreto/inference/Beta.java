/*
 * Beta distribution density for filter expressions. LogPdf builds a throwaway instance only to
 * hold alpha and beta for logBeta. Pdf checks that x lies in [0,1] and then exponentiates LogPdf.
 */
package com.selreto.inference;

/**
 * Represents an allowable type for expressions on distributions.
 */
@ExpressionTypePresent
final class Beta
{
    /**
     * Calculates the log probability density function (pdf) of the specified value.
     * @param x A value of the variate.
     * @param alpha The alpha parameter.
     * @param beta The beta parameter.
     * @return The log probability density function (pdf).
     */
    @ExpressionMemberPresent
    static public double LogPdf(double x, double alpha, double beta)
    {
        Beta dist = new Beta();
        dist.alpha = alpha;
        dist.beta = beta;
        // An infinite beta is treated as a point mass at alpha. The result is log 1 = 0 when x
        // equals alpha, and log 0 = negative infinity otherwise.
        if (EvidenceScope.isPositiveInfinity(dist.beta))
        {
            // point mass at alpha
            if (x == dist.alpha)
            {
                return Math.log(1);
            }
            else
            {
                return Math.log(0);
            }
        }
        else
        {
            double p;
            p = Math.log(1.0);
            // Exponents equal to 1 are skipped, which keeps 0 * log(0) = NaN out of the sum at x =
            // 0 or x = 1. For example, alpha 1 and beta 1 give p = 0 and log B(1,1) = 0, so the
            // density is 1 everywhere.
            if (dist.alpha != 1.0)
            {
                p += (dist.alpha - 1.0) * Math.log(x);
            }
            if (dist.beta != 1.0)
            {
                p += (dist.beta - 1.0) * Math.log(1.0 - x);
            }
            return p - dist.logBeta();
        }
    }

    /**
     * Calculates the probability density function (pdf) of the specified value.
     * @param x A value of the variate.
     * @param alpha The alpha parameter.
     * @param beta The beta parameter.
     * @return The probability density function (pdf).
     */
    @ExpressionMemberPresent
    static public double Pdf(double x, double alpha, double beta)
    {
        if (x < 0 || x > 1)
        {
            throw new IllegalArgumentException(String.format("Beta pdf only accepts values in the interval [0,1].  Value given = %s.", x));
        }
        else
        {
            return Math.exp(Beta.LogPdf(x, alpha, beta));
        }
    }

    private double alpha;
    private double beta;

    /**
     * Computes log B(alpha, beta) = logGamma(alpha) + logGamma(beta) - logGamma(alpha + beta).
     * Non-positive parameters throw, with messages that describe them as true and false counts.
     */
    private double logBeta()
    {
        if (this.alpha <= 0.0)
        {
            throw new IllegalArgumentException("trueCount: True count must be positive.");
        }
        if (this.beta <= 0.0)
        {
            throw new IllegalArgumentException("falseCount: False count must be positive.");
        }
        return SpecialFunctions.logGamma(this.alpha) + SpecialFunctions.logGamma(this.beta) - SpecialFunctions.logGamma(this.alpha + this.beta);
    }
}
