/*
 * Computes the density and log density of a triangular distribution on [left, right] that peaks at
 * middle, after checking the order of the parameters.
 */
package com.selreto.inference;

@ExpressionTypePresent
final class Triangle {

    @ExpressionMemberPresent
    public static double LogPdf(double x, double left, double middle, double right) {

        if (!(left < right)) {
            throw new IllegalArgumentException("left must be less than right");
        }

        if (!(left <= middle && middle <= right)) {
            throw new IllegalArgumentException("left must be <= middle and middle must be <= right");
        }

        // Outside the support the log density is negative infinity, so Pdf gives 0. A NaN x fails
        // every comparison in this chain and ends in the IllegalStateException.
        if (x < left) {
            return Math.log(0);
        }
        else if (x < middle) {
            return Math.log(2 * (x - left)) - Math.log((right - left) * (middle - left));
        }
        else if (x == middle) {
            // This case is tested before the falling side so that middle == right never divides by
            // a zero width. For example, left 0, middle 1, right 2 gives log(2) - log(2) = 0, a
            // density of 1.
            return Math.log(2) - Math.log(right - left);
        }
        else if (x <= right) {
            return Math.log(2 * (right - x)) - Math.log((right - left) * (right - middle));
        }
        else if (x > right) {
            return Math.log(0);
        }
        else {
            // error condition
            // e.g. NaN
            throw new IllegalStateException();
        }
    }

    @ExpressionMemberPresent
    public static double Pdf(double x, double left, double middle, double right) {

        return Math.exp(LogPdf(x, left, middle, right));
    }
}
