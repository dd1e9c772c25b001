/*
 * Exposes a fixed set of static constants and functions, each a direct pass-through to
 * java.lang.Math under a capitalised name. The class is marked with ExpressionTypePresent and
 * every member with ExpressionMemberPresent. The private constructor means the class is used only
 * through its statics. The two-argument Log is the only member with logic of its own: it screens
 * NaN and degenerate bases before dividing natural logarithms.
 */
package com.selreto.inference;

@ExpressionTypePresent
final class MathProxy
{

    private MathProxy()
    {

    }

    @ExpressionMemberPresent
    public static final double E = Math.E;

    @ExpressionMemberPresent
    public static final double PI = Math.PI;

    @ExpressionMemberPresent
    public static double Pow(double x, double y)
    {
        return Math.pow(x, y);
    }

    @ExpressionMemberPresent
    public static double Max(double val1, double val2)
    {
        return Math.max(val1, val2);
    }

    @ExpressionMemberPresent
    public static double Min(double val1, double val2)
    {
        return Math.min(val1, val2);
    }

    @ExpressionMemberPresent
    public static double Sqrt(double value)
    {
        return Math.sqrt(value);
    }

    @ExpressionMemberPresent
    public static double Sin(double value)
    {
        return Math.sin(value);
    }

    @ExpressionMemberPresent
    public static double Sinh(double value)
    {
        return Math.sinh(value);
    }

    @ExpressionMemberPresent
    public static double Asin(double value)
    {
        return Math.asin(value);
    }

    @ExpressionMemberPresent
    public static double Cos(double value)
    {
        return Math.cos(value);
    }

    @ExpressionMemberPresent
    public static double Cosh(double value)
    {
        return Math.cosh(value);
    }

    @ExpressionMemberPresent
    public static double Acos(double value)
    {
        return Math.acos(value);
    }

    @ExpressionMemberPresent
    public static double Tan(double value)
    {
        return Math.tan(value);
    }

    @ExpressionMemberPresent
    public static double Tanh(double value)
    {
        return Math.tanh(value);
    }

    @ExpressionMemberPresent
    public static double Atan(double value)
    {
        return Math.atan(value);
    }

    @ExpressionMemberPresent
    public static double Atan2(double y, double x)
    {
        return Math.atan2(y, x);
    }

    @ExpressionMemberPresent
    public static double Exp(double value)
    {
        return Math.exp(value);
    }

    @ExpressionMemberPresent
    public static double Abs(double value)
    {
        return Math.abs(value);
    }

    /**
     * This separate int overload keeps integer arguments as int results.
     * Math.abs(Integer.MIN_VALUE) returns Integer.MIN_VALUE, because the positive counterpart does
     * not fit in an int.
     */
    @ExpressionMemberPresent
    public static int Abs(int value)
    {
        return Math.abs(value);
    }

    /**
     * Returns a double, as Math.ceil does; Ceiling(2.1) is 3.0.
     */
    @ExpressionMemberPresent
    public static double Ceiling(double value)
    {
        return Math.ceil(value);
    }

    @ExpressionMemberPresent
    public static double Floor(double value)
    {
        return Math.floor(value);
    }

    @ExpressionMemberPresent
    public static double Log(double value)
    {
        return Math.log(value);
    }

    @ExpressionMemberPresent
    public static double Log(double value, double newBase)
    {
        // Logarithm of value in base newBase; NaN inputs and degenerate bases yield NaN.

        if (Double.isNaN(value))
        {
            // Returning the argument hands back NaN, so a NaN value takes precedence even when the
            // base is also NaN.
            return value;
        }
        else if (Double.isNaN(newBase))
        {
            return newBase;
        }
        else if (newBase == 1)
        {
            return Double.NaN;
        }
        else if (value != 1 && (newBase == 0 || EvidenceScope.isPositiveInfinity(newBase)))
        {
            // This case applies only when value is not 1. Log(1, 0) and Log(1, +infinity) fall
            // through to the division and give zero, because ln 1 is 0 divided by an infinite
            // logarithm.
            return Double.NaN;
        }
        else
        {
            // Change of base: Log(8, 2) is ln 8 / ln 2 = 2.079 / 0.693 = 3. A negative value or
            // base makes Math.log return NaN, which carries through the division.
            return Math.log(value) / Math.log(newBase);
        }
    }
}
