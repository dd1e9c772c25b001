/*
 * Static numeric helpers for probability work in double precision: logit and logistic, log-space
 * addition, the standard normal CDF and log gamma. normalCdf relies on scaledErfc, which by range
 * chooses a reflection, a table plus normalCdfSeries, or a continued fraction. logSumExp and
 * logLogistic share softplus, which uses log1pSeries; nothing is stored between calls.
 */
package com.selreto;

final class SpecialFunctions {
    private final static double SQRT_2PI = 2.5066282746310007;

    /**
     * Inputs at or beyond 1 or 0 return the infinite limits instead of dividing by zero or taking
     * log 0; p = 0.75 gives log 3 ≈ 1.0986, and NaN fails both tests and comes out NaN.
     */
    public final static double logit(double p) {
        if (p >= 1.0)
            return Double.POSITIVE_INFINITY;

        if (p <= 0.0)
            return Double.NEGATIVE_INFINITY;

        return Math.log(p / (1.0 - p));
    }

    /**
     * Computes log(e^a + e^b) as max + log(1 + e^-|a-b|), so no exponential overflows; a = b =
     * 1000 gives 1000 + log 2 ≈ 1000.693, and a negative infinite argument adds nothing, so the
     * other is returned.
     */
    public final static double logSumExp(double a, double b) {
        if (NetworkUtils.isNegativeInfinity(a))
            return b;

        if (NetworkUtils.isNegativeInfinity(b))
            return a;

        double diff  = Math.abs(a - b);
        double max = Math.max(a,b);

        // diff is NaN when both inputs are positive infinity or either is NaN; in the first case
        // max is positive infinity.
        if (Double.isNaN(diff))
        {
            return max;
        }

        return max + softplus(-diff);
    }

    /**
     * Both branches give Math.exp a non-positive argument, so it can underflow towards 0 but never
     * overflow.
     */
    public final static double logistic(double x) {
        if (x > 0.0) {
            return 1.0 / (1.0 + Math.exp(-x));
        }
        else {
            double z = Math.exp(x);
            return z / (z + 1.0);
        }
    }

    /**
     * Uses log(1 / (1 + e^-x)) = -log(1 + e^-x); softplus keeps large negative x finite, e.g. x =
     * -100 gives -100.
     */
    public final static double logLogistic(double x) {
        return -softplus(-x);
    }

    /**
     * Outside [-40, 10] the result is exactly 0 or 1; positive x uses Φ(x) = 1 - Φ(-x), so the
     * last branch only sees x ≤ 0 and multiplies the scaledErfc value by the normal density
     * exp(-x²/2)/√(2π).
     */
    public final static double normalCdf(double x) {
        if (Double.isNaN(x)) {
            return x;
        }
        else if (x > 10.0) {
            return 1.0;
        }
        else if (x < -40.0) {
            return 0.0;
        }
        else if (x > 0.0) {
            return 1.0 - normalCdf(-x);
        }
        else {
            double t = scaledErfc(x);
            return  t * (Math.exp(-0.5 *x *x) / SQRT_2PI);
        }
    }

    /**
     * Sums a series in powers of delta with recurrences seeded from y and x, stopping once a term
     * no longer changes the sum; n rises by two per pass from 2, so at most 499 passes run.
     */
    private final static double normalCdfSeries(double y, double delta, double x) {
        if (Math.abs(delta) > 0.5) {
            throw new IllegalArgumentException("delta > 0.5");
        }

        double f0 = x;
        double f1 = 1 + y * f0;
        double f2 = delta * f1;
        double sum = f2;
        double delta2 = delta * delta;
        double powdel = 1.0;
        double sumold = sum;

        int n = 2;
        int maxn = 1000;

        while (n < maxn) {
            f0 = (f0 + y * f1) / n++;
            f1 = (f1 + y * f0) / n++;
            powdel *= delta2;
            sumold = sum;
            sum += powdel * (f0 + delta * f1);
            if (sum == sumold) {
                break;
            }
        }
        return sum;
    }

    /**
     * Returns the ratio that normalCdf multiplies by the density; positive x is reflected using
     * the identity that this ratio at x and at -x sums to √(2π)·e^(x²/2).
     */
    private final static double  scaledErfc(double x) {
        if (x > 0) {
            return SQRT_2PI * Math.exp(0.5 * x * x) - scaledErfc(-x);
        }
        else if (x > -6) {
            final double[] c = {
                    1.2533141373155003,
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
                    0.08276628650136918,
                    0.0764757610162485,
                    0.07106958053885211,
                    0.06637423582325018,
                    0.0622586659950262
            };

            // Rounds -x to the nearest integer, so delta = x + intx stays within (-0.5, 0.5]; x =
            // -2.3 gives intx = 2 and delta = -0.3.
            int intx = (int) Math.floor(0.5 - x);

            if (intx >= c.length) {
                intx = c.length - 1;
            }

            return c[intx] + normalCdfSeries(-intx, x + intx, c[intx]);
        }
        else {
            if (Double.isNaN(x)) {
                return x;
            }
            // Continued fraction expansion
            double invx = 1.0 / x;
            double invxsq = invx * invx;
            double a1 = -invx;
            double a0 = 0.0;
            double b1 = 1.0;
            double b0 = 1.0;
            double coeff = invxsq;
            int n = 1;

            // Fixed term counts replace a convergence test: the loop runs maxit - 1 times, 4 below
            // -80, 9 below -15 and 19 otherwise.
            int maxit = x < -80 ? 5 :
                        (x < -15 ? 10
                        : 20);

            while (n < maxit)
            {
                double a2 = a1 + coeff * a0;
                double b2 = b1 + coeff * b0;
                coeff += invxsq;
                a0 = a1;
                a1 = a2;
                b0 = b1;
                b1 = b2;
                n++;
            }

            return a1 / b1;
        }
    }

    /**
     * Computes log(1 + e^x); above 50 the 1 is negligible beside e^x, so x is returned and
     * Math.exp is never asked for an overflowing value.
     */
    private final static double softplus(double x) {
        if (x > 50.0) {
            return x;
        }
        else {
            return log1pSeries(Math.exp(x));
        }
    }

    /**
     * Inside (-0.001, 0.06) the alternating series of log(1 + x) up to x^12 runs in Horner form;
     * elsewhere Math.log is used.
     */
    private final static double log1pSeries(double x) {
        if (x > -0.001 && x < 0.06) {
            return x *
                    (1 + x *
                            (-1 / 2.0 + x *
                                    (1 / 3.0 + x *
                                            (-1 / 4.0 + x *
                                                    (1 / 5.0 + x *
                                                            (-1 / 6.0 + x *
                                                                    (1 / 7.0 + x *
                                                                            (-1 / 8.0 + x *
                                                                                    (1 / 9.0 + x *
                                                                                            (-1 / 10.0 + x *
                                                                                                    (1 / 11.0 + (-x / 12))))))))))));
        }
        else {
            return Math.log(1.0 + x);
        }
    }

    public final static double logGamma(double x) {
        int i;
        double y, u;

        if (NetworkUtils.isPositiveInfinity(x) || x == 0.0) {
            return Double.POSITIVE_INFINITY;
        }

        if (x < 0) {
            return Double.NaN;
        }

        double logGammaOneToTwo[] = {
                0.42278433509846713,
                0.3224670334241132,
                -0.0673523010531981,
                0.020580808427784546,
                -0.007385551028673986,
                0.0028905103307415234,
                -0.001192753911703261,
                0.0005096695247430425,
                -0.00022315475845357939,
                9.945751278180853e-05,
                -4.492623673813314e-05,
                2.050721277567069e-05,
                -9.439488275268397e-06,
                4.374866789907488e-06,
                -2.039215753801366e-06,
                9.55141213040742e-07,
                -4.492469198764566e-07,
                2.1207184805554665e-07,
                -1.0043224823968099e-07,
                4.7698101693639804e-08,
                -2.2711094608943164e-08,
                1.0838659214896955e-08,
                -5.183475041970047e-09,
                2.4836745438024785e-09,
                -1.1921401405860912e-09,
                5.731367241678862e-10
        };

        if (x < 6) {
            double a, s;

            /* Use argument reduction into [1.5, 2.5] and evaluate
             * the series expansion about 2
             */
            s = 0.0;
            u = x;

            // Applies Γ(u + 1) = uΓ(u) to bring u into [1.5, 2.5], with s collecting the log
            // terms; x = 4.2 gives s = log 3.2 + log 2.2 and u = 2.2.
            while (u < 1.5) {
                s -= Math.log(u);
                u += 1.0;
            }

            while (u > 2.5) {
                u -= 1.0;
                s += Math.log(u);
            }

            y = u - 2;
            a = logGammaOneToTwo[logGammaOneToTwo.length - 1];
            for (i = logGammaOneToTwo.length - 2; i > -1; i--) {
                a = (a * y) + logGammaOneToTwo[i];
            }
            return s + (y * a);
        } else {
            /* Use Stirling's formula after shifting the argument up to at least 10
             */
            double c, s;
            double halfLnTwoPi = 0.9189385332046728;
            s = halfLnTwoPi;
            y = x;

            // Raises y to at least 10 before the asymptotic series, subtracting each log y; x =
            // 7.5 ends at y = 10.5 after subtracting log 7.5, log 8.5 and log 9.5.
            for (; y < 10; y += 1) {
                s -= Math.log(y);
            }

            if (y < 10) {
                c = logGamma(y) - (y - 0.5) * Math.log(y) + y - halfLnTwoPi;
            } else {
                double v = 1.0 / y;
                u = v * v;
                c = v * (0.08333333333333333 + u * (-0.002777777777777778 + u * (0.0007936507936507937 + u
                        * (-0.0005952380952380953
                        + u * (0.0008417508417508417 + u * (-0.0019175269175269176 + u * 0.00641025641025641))))));
            }

            return c + (y - 0.5) * Math.log(y) - y + s;
        }
    }
}
