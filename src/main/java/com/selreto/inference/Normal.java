/*
 * Stores a normal distribution in natural-parameter form, with precision as 1/variance and
 * precisionMean as mean/variance, and provides static log and plain density functions. The
 * constructor guards against overflow in either parameter. A point mass is marked by an infinite
 * precision, with precisionMean holding the mean itself rather than a product.
 */
package com.selreto.inference;

@ExpressionTypePresent
final class Normal
{

    public Normal(double mean, double variance)
    {

        if (variance <= 0.0)
        {
            throw new java.lang.IllegalArgumentException("variance: Variance must be positive.");
        }

        // An infinite mean goes to setInfinite, so precision becomes infinite and precisionMean
        // keeps the raw mean.
        if (variance == 0.0 || Double.isInfinite(mean))
        {

            // distribution is a point mass

            this.setInfinite(mean);

            return;
        }
        double inv;
        double mu_w;

        // Example: mean 2 and variance 0.5 give precision 2 and precisionMean 4.
        inv = 1.0 / variance;
        mu_w = inv * mean;

        // A variance so small that its reciprocal overflows, such as 1e-320, makes inv infinite,
        // so the distribution is stored as a point mass.
        if (inv > Double.MAX_VALUE)
        {
            this.setInfinite(mean);
            return;
        }

        if (Math.abs(mu_w) > Double.MAX_VALUE)
        {
            // When only the product overflows, precisionMean is clamped and precision is scaled so
            // that precisionMean / precision still equals the mean. For example, mean 1e300 and
            // variance 1e-10 give precisionMean of about 1.8e308 and precision of about 1.8e8.
            this.precisionMean = Math.signum(mean) * Double.MAX_VALUE;
            this.precision = this.precisionMean / mean;
            return;
        }

        this.precision = inv;
        this.precisionMean = mu_w;
    }

    public boolean isProper()
    {
        if (this.precision > 0.0)
        {
            return true;
        }
        return false;
    }

    public double precisionMean;
    public double precision;

    private void setInfinite(double mean)
    {
        this.precision = Double.POSITIVE_INFINITY;
        this.precisionMean = mean;
    }

    public boolean isDegenerate()
    {
        if (this.precision == Double.POSITIVE_INFINITY)
            return true;
        return false;
    }

    @ExpressionMemberPresent
    public static double Pdf(double x, double mean, double variance)
    {

        return Math.exp(logDensity(x, mean, variance));
    }

    @ExpressionMemberPresent
    public static double LogPdf(double x, double mean, double variance)
    {

        return logDensity(x, mean, variance);
    }

    private static double logDensity(double x, double mean, double variance)
    {

        // a zero variance is a point mass at the mean
        if (variance == 0.0)
        {
            return (x == mean) ? 0.0 : Double.NEGATIVE_INFINITY;
        }
        // An infinite variance gives a log density of 0, so Pdf returns 1 for any x.
        if (EvidenceScope.isPositiveInfinity(variance))
        {
            return 0.0;
        }

        if (variance > 0.0)
        {

            // Example: x 1, mean 0 and variance 1 give -0.5 * (0 + 1) - 0.919 = -1.419, and Pdf
            // returns exp(-1.419) = 0.242.
            double diff = x - mean;

            // 0.9189385332046728 is log(sqrt(2 * pi))
            return -0.5 * (Math.log(variance) + diff * diff / variance) - 0.9189385332046728;

        }
        else
        {

            // a negative variance is improper: use only the terms of the exponent with x
            return (mean - 0.5 * x) * x / variance;
        }
    }
}
