/*
 * Computes the gamma density and its logarithm for expressions, parameterized by shape and scale.
 * Both public methods reject a non-positive shape or scale, turn scale into rate as its
 * reciprocal, and share logPdfCore; Pdf exponentiates the log result.
 */
package com.selreto;

@ExpressionTypePresent
final class Gamma {

    @ExpressionMemberPresent
    public static double Pdf(double x, double shape, double scale) {
        if (shape <= 0.0) {
            throw new IllegalArgumentException("shape: Gamma shape parameter must be positive.");
        }
        if (scale <= 0.0) {
            throw new IllegalArgumentException("scale: Gamma scale parameter must be positive.");
        }
        // A scale of 2 becomes a rate of 0.5, and the log density is then exponentiated.
        return Math.exp(logPdfCore(x, shape, (1d / scale)));
    }

    @ExpressionMemberPresent
    public static double LogPdf(double x, double shape, double scale) {
        if (shape <= 0.0) {
            throw new IllegalArgumentException("shape: Gamma shape parameter must be positive.");
        }
        if (scale <= 0.0) {
            throw new IllegalArgumentException("scale: Gamma scale parameter must be positive.");
        }
        return logPdfCore(x, shape, (1d / scale));
    }

    private static double logPdfCore(double x, double shape, double rate) {
        if (x < 0.0) {
            throw new IllegalArgumentException("x: Gamma pdf value cannot be negative.");
        }
        // Only positive infinity passes this test, so a positive rate returns negative infinity.
        if (x > Double.MAX_VALUE) {
            if (rate > 0)
                return -x;
            if (rate < 0.0)
                return x;
        }
        // For very large shapes the density is written around the mode (shape-1)/rate, with adj
        // the ratio of x to that mode; an overflowing adj gives negative infinity.
        if (shape > 1e10 && arePositive(shape, rate)) {
            var adj = x / ((shape - 1.0d) / rate);
            if (adj > Double.MAX_VALUE) {
                return Double.NEGATIVE_INFINITY;
            }
            var procStd2 = (0.5 + 0.5 / shape) / shape;
            return (shape - 1) * (Math.log(adj) + (1.0d - adj)) + procStd2 + Math.log(rate) - 0.5 * Math.log(shape);
        }
        var logProb = 0.0d;
        if (shape != 1.0d) {
            logProb += (shape - 1.0d) * Math.log(x);
        }
        if (rate != 0 && x != 0) {
            logProb -= x * rate;
        }
        // The normalizing term, shape times log(rate) minus logGamma(shape), is added only when
        // both are positive.
        if (arePositive(shape, rate)) {
            logProb += (shape * Math.log(rate)) - SpecialFunctions.logGamma(shape);
        }
        return logProb;
    }

    private static boolean arePositive(double value1, double value2) {
        return value1 > 0.0 && value2 > 0.0;
    }

}
