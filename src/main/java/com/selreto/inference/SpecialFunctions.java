package com.selreto.inference;

final class SpecialFunctions
{
    /// <summary>
    /// Gets the logit of a value.
    /// </summary>
    /// <param name="x">The value to calculate the logit of.</param>
    /// <returns>The logit of the value.</returns>
    public static double logit(double x)
    {
        if (x >= 1)
        {
            return Double.POSITIVE_INFINITY;
        }
        if (x <= 0)
        {
            return Double.NEGATIVE_INFINITY;
        }
        return Math.log(x / (1 - x));
    }

    /// <summary>
    /// Calculates log(e^x + e^y).
    /// </summary>
    /// <param name="x">The logged value of x.</param>
    /// <param name="y">The logged value of y.</param>
    /// <returns>The logged value of e^x + e^y.</returns>
    public static double logSumExp(double x, double y)
    {
        if (EvidenceScope.isNegativeInfinity(x)) return y;
        if (EvidenceScope.isNegativeInfinity(y)) return x;

        double d = Math.abs(x - y);
        double u = Math.max(x, y);

        if (Double.isNaN(d)) return u;

        return u + logOnePlusExp(-d);
    }
    
    /// <summary>
    /// Calculates e^x / (e^x + 1).
    /// </summary>
    /// <param name="x">The x value.</param>
    /// <returns>e^x / (e^x + 1).</returns>
    public static double sigmoid(double x)
    {
        if (x > 0)
        {
            return 1 / (1 + Math.exp(-x));
        }
        else
        {
            double y = Math.exp(x);
            return y / (y + 1);
        }
    }

    /// <summary>
    /// Calculates log(e^x / (e^x + 1)).
    /// </summary>
    /// <param name="x">The x value.</param>
    /// <returns>log(e^x / (e^x + 1)).</returns>
    public static double logSigmoid(double x)
    {
        return -logOnePlusExp(-x);
    }
    
    /// <summary>
    /// Calculates the cumulative distribution function for <paramref name="x"/> for a normal distribution with N(0,1).
    /// </summary>
    /// <param name="x">The location to evaluate the normal distribution.</param>
    /// <returns>The cumulative distribution function.</returns>
    public static double normalCdf(double x)
    {
        if (Double.isNaN(x))
        {
            return x;
        }
        if (x > 10)
        {
            return 1.0;
        }
        if (x < -40)
        {
            return 0.0;
        }
        if (x > 0)
        {
            return 1.0 - normalCdf(-x);
        }
        return scaledNormalCdfHelper(x) * (Math.exp(x * (-0.5) * x) / root2pi);
    }

    /// <summary>
    /// Calculates the series expansion around a base location.
    /// </summary>
    /// <param name="start">The base location.</param>
    /// <param name="delta">The offset from the base location.</param>
    private static double continuedSeries(double start, double delta, double f)
    {
        if (Math.abs(delta) > 0.5)
        {
            throw new IllegalArgumentException("delta > 0.5");
        }
        double a0 = f;
        double a1 = f * start + 1;
        double deltaSquared = delta * delta;
        double sum = delta * a1;
        double power = 1;
        for (int j = 2; j < 1000; j += 2)
        {
            a0 = (a0 + start * a1) / j;
            a1 = (a1 + start * a0) / (j + 1);
            power *= deltaSquared;
            double previous = sum;
            sum = sum + power * (a0 + delta * a1);

            // stop once the sum no longer changes
            if (sum == previous)
            {
                break;
            }
        }
        return sum;
    }

    private static final double root2pi=2.5066282746310007;
    private static final double[] quadratureWeights = new double[] {
        1.2533141373155003, // i=0
        0.6556795424187984,
        0.4213692292880545,
        0.3045902987101033,
        0.23665238291356067,
        0.19280810471531576,
        0.16237766089686745,
        0.14010418345305023,
        0.1231319632579323,
        0.10978728257830829,
        0.09902859647173193,
        0.09017567550106469,
        0.08276628650136918, // i=12
        0.0764757610162485,
        0.07106958053885211,
        0.06637423582325018,
        0.0622586659950262 // i=16
    };

    private static double scaledNormalCdfHelper(double x)
    {
        if (x > 0)
        {
            return root2pi * Math.exp(x * 0.5 * x) - scaledNormalCdfHelper(-x);
        }
        else if (x > -6)
        {
            // use weighted approximation
            int i = (int)Math.floor(0.5 - x);
            if (i >= quadratureWeights.length) i = quadratureWeights.length - 1;
            return quadratureWeights[i] + continuedSeries(-i, x + i, quadratureWeights[i]);
        }
        else
        {
            if (Double.isNaN(x)) return x;

            double iz = 1 / x;
            double am1 = 0, a = -iz, bm1 = 1, b = 1;
            double expo2 = iz * iz, Sterm = expo2;
            int maxterms = x < -80 ? 5 : x < -15 ? 10 : 20;
            for (int i = 1; i < maxterms; i++)
            {
                double amt = a + Sterm * am1, bmt = b + Sterm * bm1;
                Sterm += expo2;
                am1 = a; a = amt;
                bm1 = b; b = bmt;
            }
            return a / b;
        }
    }

    /// <summary>
    /// Calculates log(1 + exp(x)).
    /// </summary>
    /// <param name="x">The x value.</param>
    /// <returns>log(1 + exp(x))</returns>
    private static double logOnePlusExp(double x)
    {
        if (x > 50) return x;
        return logOnePlusSeries(Math.exp(x));
    }

    /// <summary>
    /// Calculates Log(1+y) accurately
    /// </summary>
    /// <param name="y">The y to calculate Log(1+y) for.</param>
    /// <returns>log(1+y)</returns>
    private static double logOnePlusSeries(double y)
    {
        if (y > -.001 && y < 0.06)
        {
            return y * (1 + y * (-0.5 + y * (0.3333333333333333 + y * (-0.25 + y * (0.2 + y * (-0.16666666666666666 + y * (0.14285714285714285 + y * (-0.125 + y * (0.1111111111111111 + y * (-0.1 + y * (0.09090909090909091 + -y / 12)))))))))));
        }
        return Math.log(1 + y);
    }

    /// <summary>
    /// Calculates log(gamma(<paramref name="x"/>)).
    /// </summary>
    /// <param name="x">The parameter of the log(Γ(x)) function.</param>
    /// <returns>An approximation to log(Γ(x)).</returns>
    public static double logGamma(double x)
    {
        if (EvidenceScope.isPositiveInfinity(x)) return Double.POSITIVE_INFINITY;
        if (x == 0) return Double.POSITIVE_INFINITY;
        if (x < 0)
        {
            return Double.NaN;
        }
        if (x < 6)
        {
            // initial shift
            double d = 0;
            while (x < 1.5)
            {
                d -= Math.log(x);
                x += 1;
            }
            while (x > 2.5)
            {
                x -= 1;
                d += Math.log(x);
            }

            double y = x - 2;

            double series = y * (0.3224670334241132 + y * (-0.0673523010531981 + y * (0.020580808427784546 + y * (-0.007385551028673986 + y * (0.0028905103307415234 + y * (-0.001192753911703261 + y * (0.0005096695247430425 + y * (-0.00022315475845357939 + y * (9.945751278180853e-05 + y * (-4.492623673813314e-05 + y * (2.050721277567069e-05 + y * (-9.439488275268397e-06 + y * (4.374866789907488e-06 + y * (-2.039215753801366e-06 + y * (9.55141213040742e-07 + y * (-4.492469198764566e-07 + y * (2.1207184805554665e-07 + y * (-1.0043224823968099e-07 + y * (4.7698101693639804e-08 + y * (-2.2711094608943164e-08 + y * (1.0838659214896955e-08 + y * (-5.183475041970047e-09 + y * (2.4836745438024785e-09 + y * (-1.1921401405860912e-09 + y * 5.731367241678862e-10))))))))))))))))))))))))
                    + 0.42278433509846713;

            return d + y * series;
        }
        else
        {
            double d = 0.9189385332046728;
            while (x < 10)
            {
                d -= Math.log(x);
                x++;
            }

            double y = x;

            double term;
            if (x < 10)
            {
                term = logGamma(y) - (y - 0.5) * Math.log(y) + y - 0.9189385332046728;
            }
            else
            {
                double inverse = 1 / y;
                double inverseSquared = inverse * inverse;
                term = inverse * (0.08333333333333333 + inverseSquared * (-0.002777777777777778 + inverseSquared * (0.0007936507936507937 + inverseSquared * (-0.0005952380952380953 + inverseSquared * (0.0008417508417508417 + inverseSquared * (-0.0019175269175269176 + inverseSquared * 0.00641025641025641))))));
            }

            return term + (x - 0.5) * Math.log(x) - x + d;
        }
    }

}
