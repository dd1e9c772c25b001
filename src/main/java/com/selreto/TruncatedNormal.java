/*
 * Log density of a normal distribution restricted to an inclusive range. It is built from a
 * Normal's precision and precisionMean fields, and Pdf exponentiates it. LogPdf checks the bounds,
 * returns negative infinity outside them, and otherwise takes the unnormalized log density and
 * subtracts a log normalizer that includes the log of the untruncated probability mass between the
 * bounds.
 */
package com.selreto;

/**
 * Truncated normal distribution.
 */
@ExpressionTypePresent
final class TruncatedNormal {

    private Normal normal;
    private double lowerBound;
    private double upperBound;

    private TruncatedNormal(Normal normal, double lowerBound, double upperBound) {
        this.normal = normal;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    /**
     * Computes the probability density for a Truncated Normal distribution
     * defined by arguments mean, variance and bounds.
     *
     * @param x          The location to compute at.
     * @param mean       The mean.
     * @param variance   The variance.
     * @param lowerBound The lower bound (inclusive).
     * @param upperBound The upper bound (inclusive).
     * @return The computed value.
     */
    @ExpressionMemberPresent
    public static double Pdf(double x, double mean, double variance,
                             double lowerBound, double upperBound) {
        return Math.exp(LogPdf(x, mean, variance, lowerBound, upperBound));
    }

    /**
     * The logarithm of the probability density for a Truncated Normal distribution
     * defined by arguments mean, variance and bounds.
     *
     * @param x          The location to compute at.
     * @param mean       The mean.
     * @param variance   The variance.
     * @param lowerBound The lower bound (inclusive).
     * @param upperBound The upper bound (inclusive).
     * @return The computed value.
     */
    @ExpressionMemberPresent
    public static double LogPdf(double x, double mean, double variance,
                                double lowerBound, double upperBound) {
        // Equal bounds are accepted, and the negated form also rejects NaN bounds.
        if (!(lowerBound <= upperBound)) {
            throw new IllegalArgumentException("lowerBound must be <= upperBound.");
        }

        Normal normal = new Normal(mean, variance);
        TruncatedNormal truncatedNormal = new TruncatedNormal(normal, lowerBound, upperBound);

        // Bounds are inclusive, so x equal to either bound still gets a finite density.
        if (x < truncatedNormal.lowerBound || x > truncatedNormal.upperBound) {
            return Double.NEGATIVE_INFINITY;
        }
        // When the Normal reports a point mass, the check below raises IllegalArgumentException.
        if (truncatedNormal.normal.isPointMass()) {

            double logCoefficient = 0;

            Normal localNormal = truncatedNormal.normal;

            double ret = 0;
            if (localNormal.isPointMass()) {
                throw new IllegalArgumentException("variance: Variance must be positive.");
            }
            if (localNormal.precision == 0 & localNormal.precisionMean == 0) {
                // uniform distribution
                ret = 0;
            } else if (localNormal.hasPositivePrecision()) {
                double d = ((x * localNormal.precision) - localNormal.precisionMean);
                ret = 0.5 * (Math.log(localNormal.precision) - (d * (d / localNormal.precision))) - 0.9189385332046728;
            } else {
                ret = ((localNormal.precisionMean - (0.5 * (localNormal.precision * x))) * x) - logCoefficient;
            }

            return ret;

        } else {

            // Unnormalized log density in natural form: precisionMean*x - 0.5*precision*x*x.
            double ret = ((truncatedNormal.normal.precisionMean - (0.5 * (truncatedNormal.normal.precision * x))) * x);

            double d;

            // Without positive precision, no normalizing term is subtracted.
            if (!truncatedNormal.normal.hasPositivePrecision()) {
                d = 0;
            } else {

                // The mean and standard deviation are recovered from the natural parameters as
                // precisionMean/precision and sqrt(1/precision).
                double mean2 = truncatedNormal.normal.precisionMean / truncatedNormal.normal.precision;
                double std = Math.sqrt(1.0 / truncatedNormal.normal.precision);

                // z is the probability mass the untruncated normal places between the bounds,
                // found from two standard normal CDF values.
                double z = SpecialFunctions.normalCdf((truncatedNormal.upperBound - mean2) / std) -
                        SpecialFunctions.normalCdf((truncatedNormal.lowerBound - mean2) / std);

                // Log normalizer of the untruncated normal plus log(z); subtracting it rescales
                // the density so that it integrates to 1 over the bounds.
                double logCoefficient = 0.9189385332046728 + 0.5 * ((truncatedNormal.normal.precisionMean * truncatedNormal.normal.precisionMean) / truncatedNormal.normal.precision - Math.log(truncatedNormal.normal.precision)) + Math.log(z);

                d = logCoefficient;
            }

            ret -= d;
            return ret;
        }
    }
}
