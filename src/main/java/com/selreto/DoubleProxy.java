/*
 * Exposes double constants and infinity and NaN tests to expressions through the runtime-retained
 * marker annotations. The test methods hand off to Double or NetworkUtils, and a static instance
 * is held in a public field.
 */
package com.selreto;

@ExpressionTypePresent
final class DoubleProxy {
    /**
     * Every member is static, so this shared instance carries no state of its own.
     */
    public static DoubleProxy instance = new DoubleProxy();

    @ExpressionMemberPresent
    public static final double PositiveInfinity = Double.POSITIVE_INFINITY;

    @ExpressionMemberPresent
    public static final double NegativeInfinity = Double.NEGATIVE_INFINITY;

    @ExpressionMemberPresent
    public static final double NaN = Double.NaN;

    @ExpressionMemberPresent
    public static boolean IsPositiveInfinity(double value) {
        return NetworkUtils.isPositiveInfinity(value);
    }

    @ExpressionMemberPresent
    public static boolean IsNegativeInfinity(double value) {
        return NetworkUtils.isNegativeInfinity(value);
    }

    @ExpressionMemberPresent
    public static boolean IsInfinity(double value) {
        return Double.isInfinite(value);
    }

    @ExpressionMemberPresent
    public static boolean IsNaN(double value) {
        return Double.isNaN(value);
    }

}
