/*
 * Triangular density for expressions. LogPdf validates the parameters and picks a branch by where
 * x lies relative to left, middle and right. Pdf exponentiates that result, so points outside
 * [left, right] give 0.
 */
package com.selreto;

/**
 * Triangle distribution.
 */
@ExpressionTypePresent
final class Triangle {

    /**
     * Computes the probability density for a Triangular distribution.
     *
     * @param x      The location to compute at.
     * @param left   The left value.
     * @param middle The middle value.
     * @param right  The right value.
     * @return The computed value.
     */
    @ExpressionMemberPresent
    public static double Pdf(double x, double left, double middle, double right) {
        return Math.exp(LogPdf(x, left, middle, right));
    }

    /**
     * The logarithm of the probability density for a Triangular distribution.
     *
     * @param x      The location to compute at.
     * @param left   The left value.
     * @param middle The middle value.
     * @param right  The right value.
     * @return The computed value.
     */
    @ExpressionMemberPresent
    public static double LogPdf(double x, double left, double middle, double right) {
        // Written as a negated comparison, so NaN parameters fail the check too.
        if (!(left < right)) {
            throw new IllegalArgumentException("left must be less than right");
        }
        if (!(left <= middle && middle <= right)) {
            throw new IllegalArgumentException("left must be <= middle and middle must be <= right");
        }

        if (x < left) {
            // log(0) is negative infinity, which Pdf turns into 0.
            return Math.log(0);
        } else if (x < middle) {
            // Rising edge 2(x-left)/((right-left)(middle-left)); with left 0, middle 1, right 2
            // and x 0.5 this gives 0.5.
            return Math.log(2 * (x - left)) - Math.log((right - left) * (middle - left));
        } else if (x == middle) {
            // The peak 2/(right-left) is handled on its own so that middle equal to left or right
            // never divides by zero.
            return Math.log(2) - Math.log(right - left);
        } else if (x <= right) {
            return Math.log(2 * (right - x)) - Math.log((right - left) * (right - middle));
        } else if (x > right) {
            return Math.log(0);
        } else {
            // Reached only when x is NaN, since every comparison above is then false.
            throw new IllegalStateException();
        }
    }
}
