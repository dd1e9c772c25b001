/*
 * Exposes infinity and NaN constants and tests to filter expressions, marked with
 * ExpressionTypePresent and ExpressionMemberPresent. The two sign-specific tests defer to
 * EvidenceScope. The general infinity and NaN tests use the standard Double methods.
 */
package com.selreto.inference;

/**
 * A utility class for working with filter expressions writing using infinity.
 */
@ExpressionTypePresent
final class DoubleProxy
{
    /**
     * Shared instance.
     */
    public static DoubleProxy instance = new DoubleProxy();

    /**
     * Represents positive infinity.
     */
    @ExpressionMemberPresent
    static public final double PositiveInfinity = Double.POSITIVE_INFINITY;

    /**
     * Represents negative infinity.
     */
    @ExpressionMemberPresent
    static public final double NegativeInfinity = Double.NEGATIVE_INFINITY;

    /**
     * Represents not a number.
     */
    @ExpressionMemberPresent
    static public final double NaN = Double.NaN;

    /**
     * Indicates whether the specified number evaluates to positive infinity.
     * @param d A number.
     * @return <c>true</c> if <c>d</c> evaluates to positive infinity; otherwise, <c>false</c>.
     */
    @ExpressionMemberPresent
    static public boolean IsPositiveInfinity(double d)
    {
        // Delegates to EvidenceScope so expressions use the same positive-infinity test as the
        // rest of inference.
        return EvidenceScope.isPositiveInfinity(d);
    }

    /**
     * Indicates whether the specified number evaluates to negative infinity.
     * @param d A number.
     * @return <c>true</c> if <c>d</c> evaluates to negative infinity; otherwise, <c>false</c>.
     */
    @ExpressionMemberPresent
    static public boolean IsNegativeInfinity(double d)
    {
        return EvidenceScope.isNegativeInfinity(d);
    }

    /**
     * Indicates whether the specified number evaluates to either positive or negative infinity.
     * @param d A number.
     * @return <c>true</c> if <c>d</c> evaluates to either positive or negative infinity; otherwise, <c>false</c>.
     */
    @ExpressionMemberPresent
    static public boolean IsInfinity(double d)
    {
        // Per Double.isInfinite, this is true for either infinity and false for NaN and for every
        // finite value.
        return Double.isInfinite(d);
    }

    /**
     * Indicates whether the specified number evaluates to not a number (NaN).
     * @param d A number.
     * @return <c>true</c> if <c>d</c> evaluates to not a number (NaN); otherwise, <c>false</c>.
     */
    @ExpressionMemberPresent
    static public boolean IsNaN(double d)
    {
        // NaN compares unequal to everything, itself included, so expressions need this test
        // instead of comparing with NaN.
        return Double.isNaN(d);
    }
}
