/*
 * Special functions built on incomplete gamma and beta functions. erf and erfc come from the
 * shape-0.5 gamma integrals at x². logGamma uses a Stirling series above 16 and a Lanczos sum
 * below. beta exponentiates log-gamma sums, and betaInc evaluates the unregularized incomplete
 * beta by continued fraction. Each iterative routine stops when a new term no longer changes the
 * double sum, and throws IllegalStateException if it runs out of steps. There is no mutable state,
 * and the tables are filled once in the static block.
 */
package com.selreto.learning.structure;

final class ErrorFunction
{
    public static double erf(double x)
    {
        // erf(x) is the lower regularized gamma at shape 0.5 and x², negated for negative x. So
        // erf(1) uses the series at 1, while erf(-2) negates one minus the continued fraction at
        // 4.
        return x < 0.0 ? -gammaCdfHalf(0.5, x * x) : gammaCdfHalf(0.5, x * x);
    }

    public static double erfc(double x)
    {
        // For negative x this is 1 + erf(|x|). Otherwise it is the upper-tail gamma value at x²,
        // so erfc(0) = 1 − gammaSeries(0.5, 0) = 1.
        return x < 0.0 ? 1.0 + gammaCdfHalf(0.5, x * x) : regularizedGammaQ(0.5, x * x);
    }

    private static double logGamma(double x)
    {
        if (x <= 0.0)
        {
            throw new IllegalArgumentException("x");
        }

        // Only positive arguments are allowed. Values above 16 use the Stirling series, the rest
        // the Lanczos sum.
        return x > 16.0 ? stirlingLogGamma(x) : lanczosLogGamma(x);
    }


    /**
     * Entries 1 to 8 are numerators of the successive Stirling corrections; entry 0 is never read.
     */
    private static final double[] stirlingTerms = {
              1.0,
              1.0 / 6.0,
            - 1.0 / 30.0,
              1.0 / 42.0,
            - 1.0 / 30.0,
              5.0 / 66.0,
            - 691.0 / 2730.0,
              7.0 / 6.0,
            -3617.0 / 510.0};



    private static double stirlingLogGamma(double x)
    {
        double sum;
        // Leading part is (x − ½)ln x − x + ½ln 2π. The loop adds stirlingTerms[k] / (2k(2k−1)
        // x^(2k−1)), with xDenominator starting at x and growing by x² each step. For x = 20 the
        // first correction is (1/6)/2/1/20 ≈ 0.00417.
        sum = (x - 0.5) * Math.log(x) - x + Math.log(2.0 * Math.PI) / 2.0;
        double xDenominator;
        xDenominator = x;

        double xMultiplier;
        xMultiplier = x * x;

        for (int k = 1; k < 9; k++)
        {
            final double nextSum;
            nextSum = sum + stirlingTerms[k] / (2 * k) / (2 * k - 1) / xDenominator;
            // Returns once a term no longer changes the double sum; if eight terms are not enough,
            // it throws.
            if (nextSum == sum)
            {
                return nextSum;
            }
            sum = nextSum;
            xDenominator *= xMultiplier;
        }
        throw new IllegalStateException(String.format("Failed to converge with value [%f]", x));
    }

    private static final double sqrtPi;

    private static final double[] lanczosCoefficients;

    /**
     * Eight rows of polynomial coefficients in y, each of a different length; gammaTailApprox
     * weights row i by a^−i.
     */
    private static final double[][] seriesCoefficients;


    public static double beta(double a, double b)
    {
        // Both arguments must be positive, because logGamma rejects zero and negatives. Summing
        // logs keeps large gamma values from overflowing before the division.
        return Math.exp(logGamma(a) + logGamma(b) - logGamma(a + b));
    }

    private static double lanczosLogGamma(double x)
    {
        double sum;
        sum = lanczosCoefficients[0];
        // The constant term plus ten terms c_k/(x+k). The sum is then scaled by 2/√π and divided
        // by x, and its log is added to logZ.
        for (int k = 1; k < 11; k++)
        {
            sum += lanczosCoefficients[k] / (x + (double)k);
        }

        final double arg;
        arg = 2.0 / sqrtPi * sum / x;
        final double z;
        z = x + 0.5;
        final double logZ;
        logZ = z * Math.log(z + 10.900511) - x;

        return logZ + Math.log(arg);
    }

    private static double gammaCdfHalf(double a, double x)
    {
        if (x < 0.0)
        {
            throw new IllegalArgumentException("x");
        }

        // Always evaluates the lower regularized gamma at shape 0.5, whatever a is passed. It uses
        // the series below 1.5, and otherwise one minus the continued fraction's upper tail.
        return x < 1.5 ? gammaSeries(0.5, x) : 1.0 - gammaContinuedFraction(0.5, x);
    }

    public static double regularizedGammaQ(double a, double x)
    {
        if (a <= 0.0)
        {
            throw new IllegalArgumentException("a");
        }

        if (x < 0.0)
        {
            throw new IllegalArgumentException("x");
        }

        // For a above 128 with x within a quarter of a, the asymptotic expansion in gammaTailApprox
        // is used. For example, a = 200 takes this path for x in (150, 250).
        if (a > 128.0 && Math.abs(x - a) < a * 0.25)
        {
            Pair<Double, Double> tails;
            tails = new Pair<Double, Double>();
            gammaTailApprox(a, x, tails);
            return tails.second;
        }

        // The result is the upper tail: one minus the lower series when x < a + 1, otherwise the
        // continued fraction directly. So a = 0.5, x = 0.25 returns 1 − gammaSeries(0.5, 0.25).
        return x < a + 1.0 ? 1.0 - gammaSeries(a, x) : gammaContinuedFraction(a, x);
    }

    public static double betaInc(double a, double b, double x)
    {
        if (Double.isNaN(a) || Double.isNaN(b) || Double.isNaN(x))
        {
            throw new IllegalArgumentException("NaN detected");
        }

        if (a < 0.0)
        {
            throw new IllegalArgumentException("a");
        }

        if (b < 0.0)
        {
            throw new IllegalArgumentException("b");
        }

        if (x < 0.0 || x > 1.0)
        {
            throw new IllegalArgumentException("x");
        }

        if (x == 0.0)
        {
            return 0;
        }

        // Past (a+1)/(a+b+2) the symmetry B_x(a,b) = B(a,b) − B_{1−x}(b,a) is used. 1 − x then
        // falls below (b+1)/(a+b+2), so this recursion happens at most once. At x = 1 it returns
        // beta(a,b).
        if (x > (a + 1.0) / (a + b + 2.0))
        {
            return beta(a, b) - betaInc(b, a, 1.0 - x);
        }

        double ts;
        ts = 1.0;
        final int maxIter;
        maxIter = 250;
        final double eps;
        eps = 1E-6;
        double ds;
        ds = 1.0;

        double sum;
        sum = ds;
        int r;
        r = 1;
        double m;
        m = Double.NaN;
        double d;
        d = 1.0;

        do
        {
            m = sum;

            final int n;
            n = r / 2;
            final double a1;
            // Even r = 2n uses x·n(b−n)/((a+r−1)(a+r)); odd r = 2n+1 uses
            // −x(a+n)(a+b+n)/((a+r−1)(a+r)). d and ds then advance the partial sum by one fraction
            // step.
            a1 = r % 2 == 0 ? x * (double)n * (b - (double)n) / ((a + (double)r - 1.0) * (a + (double)r)) : -x * (a + (double)n) * (a + b + (double)n) / ((a + (double)r - 1.0) * (a + (double)r));
            d = 1.0 / (1.0 + a1 * d);
            ds = ((1.0 * d) - 1.0) * ds;
            sum += ds;
            if (sum == m)
            {
                // The result is scaled by x^a(1−x)^b / a but not divided by B(a,b), so callers
                // such as StudentTDistribution do that themselves.
                return Math.pow(x, a) * Math.pow(1.0 - x, b) / a * sum;
            }
            // m and ts keep the last two partial sums. If 250 steps pass without an exact repeat,
            // a final difference below 1e−6 is still accepted.
            m = ts;
            ts = sum;
            r++;
        }
        while (r < maxIter);

        if (Math.abs(ts - m) < eps)
        {
            return Math.pow(x, a) * Math.pow(1.0 - x, b) / a * ts;
        }

        throw new IllegalStateException(String.format("Failed to converge with values [%f], [%f] and [%f], (%f,%f)", a, b, x, ts, m));
    }

    private static double gammaSeries(double a, double x)
    {
        if (x == 0.0)
        {
            return 0.0;
        }

        double ans;
        // First term is e^(−x) x^a / Γ(a+1), and each later term multiplies by x/(a+k). The sum is
        // the lower regularized gamma P(a,x), using at most 250 terms.
        ans = Math.exp(a * Math.log(x) - x - logGamma(a + 1.0));

        double sum;
        sum = ans;

        double ap;
        ap = a;

        for (int k = 0; k < 250; k++)
        {
            ap += 1.0;
            ans *= x / ap;
            final double nextSum;
            nextSum = sum + ans;
            if (nextSum == sum)
            {
                return nextSum;
            }
            sum = nextSum;
        }
        throw new IllegalStateException(String.format("Failed to converge with values [%f,%f]", a, x));
    }

    private static double gammaContinuedFraction(double a, double x)
    {
        if (Combinations.isPositiveInfinity(x))
        {
            return 0.0;
        }

        final int maxIterations;
        maxIterations = 250;
        double b;
        // Continued fraction for the upper tail, with b stepping by 2 and partial numerators
        // −i(i−a). The converged h is finally scaled by e^(−x) x^a / Γ(a).
        b = x - a + 1.0;
        double d;
        d = 1.0 / b;
        double delta;
        delta = 1.0 / b;
        double h;
        h = delta;

        for (int i = 1; i < maxIterations; i++)
        {
            final double oldH;
            oldH = h;
            final double an;
            an = -i * (i - a);
            b += 2.0;
            d = 1.0 / (b + an * d);
            delta = (b * d - 1.0) * delta;
            h += delta;
            if (h == oldH)
            {
                return Math.exp(a * Math.log(x) - x - logGamma(a)) * h;
            }
        }
        throw new IllegalStateException(String.format("Failed to converge with values [%f,%f]", a, x));
    }

    private static void gammaTailApprox(double a, double x, Pair<Double, Double> result)
    {
        double lowerTail;
        double upperTail;
        upperTail = 0.0;
        lowerTail = 0.0;

        try
        {
            final double y;
            // y = ln(x/a) is zero at x = a. The loop sums 1 + y/3 + y²/12 + …, each term being the
            // previous one times y/k from k = 3, so arg has the sign of y.
            y = Math.log(x / a);
            double z;
            z = 1.0;
            double sum;
            sum = 1.0;

            int k;
            k = 3;
            while (k <= 250)
            {
                z *= y / (double)k;
                final double old;
                old = sum;
                sum += z;
                if (sum == old)
                {
                    break;
                }
                k++;
            }
            if (k > 250)
            {
                throw new IllegalStateException(String.format("Failed to converge with values [%f,%f]", a, x));
            }

            final double arg;
            arg = y * Math.sqrt(a * sum / 2.0);

            // The half-erfc term always gets a non-negative argument. It goes to second when x > a
            // and to first otherwise, with the other side set to its complement.
            if (arg > 0.0)
            {
                upperTail = erfc(arg) / 2.0;
                lowerTail = 1.0 - upperTail;
            }
            else
            {
                lowerTail = erfc(-arg) / 2.0;
                upperTail = 1.0 - lowerTail;
            }

            sum = 0.0;
            double aPow;
            aPow = 1.0;
            double sum2;

            // Each row is a polynomial in y summed in rising powers and divided by a^i. The
            // resulting factor is added to second and taken from first, so first + second stays 1.
            for (int i = 0; i < 8; i++)
            {
                sum2 = 0.0;
                double yPow;
                yPow = 1.0;
                for (int j = 0; j < seriesCoefficients[i].length; j++)
                {
                    sum2 += seriesCoefficients[i][j] * yPow;
                    yPow *= y;
                }
                sum += sum2 / aPow;
                aPow *= a;
            }

            final double factor;
            factor = Math.exp(-arg * arg) / Math.sqrt(a * 2.0 * Math.PI) * sum;

            upperTail += factor;
            lowerTail -= factor;
        }
        finally
        {
            // Assigned in finally, so the pair is filled even when the series throws;
            // regularizedGammaQ reads only second.
            result.first = lowerTail;
            result.second = upperTail;
        }
    }

    /**
     * Runs once at class load, and nothing else in the class writes these tables.
     */
    static
    {
        sqrtPi = Math.sqrt(Math.PI);
        lanczosCoefficients = new double[]{
            2.4857408913875355E-05,
            1.0514237858172197,
            -3.4568709722201625,
            4.512277094668948,
            -2.9828522532357664,
            1.056397115771267,
            -0.19542877319164587,
            0.01709705434044412,
            -0.0005719261174043057,
            4.633994733599057E-06,
            -2.7199490848860772E-09};

        seriesCoefficients = new double[][]{
                                               new double[]{
                                                   -0.3333333333333333,
                                                    0.08333333333333333,
                                                   -0.000925925925925926,
                                                   -0.0014660493827160495,
                                                    5.5114638447971785E-06,
                                                    3.453850676072898E-05,
                                                    3.061924358220655E-08,
                                                   -8.458566039584558E-07,
                                                   -1.8106076276515234E-09,
                                                    2.103630892251965E-08,
                                                    3.8487183763246863E-11},
                                                   new double[]{
                                                   -0.001851851851851852,
                                                   -0.003472222222222222,
                                                    0.0020667989417989417,
                                                   -0.0002048427395649618,
                                                   -8.175338036449148E-05,
                                                    1.4486729619831471E-05,
                                                    2.8694651438778667E-06,
                                                   -6.821392899052487E-07,
                                                   -9.34807586404482E-08},
                                                   new double[]{
                                                    0.004133597883597883,
                                                   -0.0026813271604938273,
                                                    0.0003247170781893004,
                                                    0.00018472972393689986,
                                                   -5.1992268146139034E-05,
                                                   -6.493721704519887E-06,
                                                    3.6652525156593945E-06,
                                                    1.0119025531253683E-07},
                                                   new double[]{
                                                    0.0006494341563786008,
                                                    0.00022947209362139917,
                                                   -0.00043094414545835586,
                                                    0.00011769835875390359,
                                                    1.9993071422683905E-05,
                                                   -1.3762850319744128E-05},
                                                   new double[]{
                                                   -0.0008618882909167117,
                                                    0.0007840392217200666,
                                                   -0.00016839927668317907,
                                                   -7.937580475561255E-05,
                                                    4.366420180311012E-05},
                                                   new double[]{
                                                   -0.00033679855336635813,
                                                   -6.972813758365857E-05,
                                                    0.0002656539682319961,
                                                   -0.00010883748970723258},
                                                   new double[]{
                                                    0.0005313079364639922,
                                                   -0.0005921664373536939},
                                                   new double[]{
                                                    0.00034436760689237765,
                                                    5.171790908260592E-05}};
    }

}
