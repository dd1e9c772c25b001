/*
 * Evaluates the density of a normal distribution restricted to [lowerBound, upperBound], given its
 * mean and variance. LogPdf builds a Normal and wraps it with the bounds. It returns negative
 * infinity outside them and otherwise subtracts a log normalizer from the canonical-form exponent;
 * Pdf exponentiates that result.
 */
package com.selreto.inference;

@ExpressionTypePresent
final class TruncatedNormal {
    private Normal distribution;
    private double lowerBound;
    private double upperBound;

    private TruncatedNormal(Normal distribution, double lowerBound, double upperBound) {
        this.distribution = distribution;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    @ExpressionMemberPresent
    public static double Pdf(double x, double mean, double variance, double lowerBound, double upperBound) {
        return Math.exp(LogPdf(x, mean, variance, lowerBound, upperBound));
    }

    @ExpressionMemberPresent
    public static double LogPdf(double x, double mean, double variance, double lowerBound, double upperBound) {
        if (!(lowerBound <= upperBound)) {
            throw new IllegalArgumentException("lowerBound must be <= upperBound.");
        }
        Normal n = new Normal(mean, variance);
        TruncatedNormal tn = new TruncatedNormal(n, lowerBound, upperBound);
        // Both bounds are inclusive, so an x equal to either bound is scored.
        if (x < tn.lowerBound || x > tn.upperBound) {
            return Double.NEGATIVE_INFINITY;
        }

        // A degenerate normal is rejected with an IllegalArgumentException about the variance.
        if (tn.distribution.isDegenerate()) {
            // log density of the untruncated normal
            Normal normal = tn.distribution;
            if (normal.isDegenerate()) {
                throw new IllegalArgumentException("variance: Variance must be positive.");
            }
            if (normal.precision == 0.0 && normal.precisionMean == 0.0) {
                return 0.0;
            }
            if (!normal.isProper()) {
                return (normal.precisionMean - x * 0.5 * normal.precision) * x;
            }
            double deviation = x * normal.precision - normal.precisionMean;
            return 0.5 * (Math.log(normal.precision) - deviation * (deviation / normal.precision)) - 0.9189385332046728;
        }

        // exponent in canonical form
        double exponent = (tn.distribution.precisionMean - (0.5 * x * tn.distribution.precision)) * x;

        // This stays 0 for an improper normal, so that case returns the unnormalized exponent.
        double logNormalization = 0.0;

        // normalize distribution
        if (tn.distribution.isProper()) {
            // Recovers the mean and standard deviation from the canonical parameters in order to
            // standardize the bounds. For example, precision 1 and precisionMean 0 give mn 0 and
            // std 1, so bounds -1 and 1 pass to normalCdf unchanged.
            double mn = tn.distribution.precisionMean / tn.distribution.precision;
            double std = Math.sqrt(1 / tn.distribution.precision);

            // Adds the log of the probability mass the normal puts between the bounds, so the
            // truncated density integrates to one over that interval.
            logNormalization =
                    0.9189385332046728
                            + 0.5 * (tn.distribution.precisionMean * tn.distribution.precisionMean / tn.distribution.precision - Math.log(tn.distribution.precision))
                            + Math.log(
                            SpecialFunctions.normalCdf((tn.upperBound - mn) / std)
                                    - SpecialFunctions.normalCdf((tn.lowerBound - mn) / std)
                    );
        }
        return exponent - logNormalization;
    }
}
