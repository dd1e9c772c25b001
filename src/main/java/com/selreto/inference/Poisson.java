/*
 * Evaluates the probability mass of a Poisson-type count distribution, or its log, through two
 * static entry points that each build a throwaway instance with the given mean and an exponent of
 * 1. logProbability implements the wider form mean^x / (x!)^exponent, normalised by logNormalizer,
 * which sums that series in log space. With exponent 1 this reduces to the ordinary Poisson
 * formula. isTrivial and isDegenerate pick out closed-form cases before the general branches.
 */
package com.selreto.inference;

@ExpressionTypePresent
class Poisson
{
    /**
     * Pmf and LogPmf assign mean and exponent directly; no constructor takes them.
     */
    private double mean;
    private double exponent;

    @ExpressionMemberPresent
    public static double Pmf(int value, double mean)
    {

        if (mean < 0.0)
        {
            throw new IllegalArgumentException("mean: Possion mean cannot be negative.");
        }

        Poisson p = new Poisson();
        p.mean = mean;
        // Exponent 1 sends logProbability to the plain Poisson branch. For example, Pmf(2, 3) is
        // exp(2 ln 3 - ln 2 - 3) = 0.224.
        p.exponent = 1;

        return Math.exp(p.logProbability(value));
    }

    @ExpressionMemberPresent
    public static double LogPmf(int value, double mean)
    {

        if (mean < 0.0)
        {
            throw new IllegalArgumentException("mean: Possion mean cannot be negative.");
        }

        Poisson p = new Poisson();
        p.mean = mean;
        p.exponent = 1;

        return p.logProbability(value);
    }


    /**
     * For this distribution, {@code X}, this method returns {@code log P(X = x)}.
     *
     * @param x Value at which the PMF is evaluated.
     * @return the natural logarithm of the value of the PMF at {@code x}.
     */
    private double logProbability(int x)
    {
        if (x < 0)
        {
            throw new IllegalArgumentException("value: Poisson value cannot be negative.");
        }
        if (isTrivial())
        {
            // With mean 0 all the mass sits at 0: x of 0 gives log probability 0 (probability 1),
            // and any other x gives negative infinity. The cast truncates the mean before
            // comparing.
            return (x == (int) mean) ? 0.0 : Double.NEGATIVE_INFINITY;
        }

        if (x < 0)
        {
            return Double.NEGATIVE_INFINITY;
        }
        else if (isDegenerate())
        {
            return 0;
        }
        else if (exponent == 1.0)
        {
            return x * Math.log(mean) - SpecialFunctions.logGamma(x + 1) - mean;
        }
        else
        {
            return x * Math.log(mean) - exponent * SpecialFunctions.logGamma(x + 1) - logNormalizer(mean, exponent);
        }
    }

    private static double logNormalizer(double lambda, double exponent)
    {
        if (lambda < 0.0)
        {
            throw new IllegalArgumentException("lambda (" + lambda + ") < 0");
        }
        // Lambda 0 leaves only the i = 0 term, which is 1, so the log is 0.
        if (lambda == 0.0 || exponent < 0.0 || EvidenceScope.isPositiveInfinity(exponent))
        {
            return 0.0;
        }
        if (exponent == 1.0)
        {
            // With exponent 1 the series is the exponential series for e^lambda, so its log is
            // lambda.
            return lambda;
        }
        else if (exponent == 0.0)
        {
            // Exponent 0 turns the series into the geometric series 1/(1 - lambda), which
            // converges only for lambda below 1; for lambda of 1 or more this branch returns 0.
            if (lambda >= 1.0)
            {
                return 0.0;
            }
            else
            {
                return -Math.log(1.0 - lambda);
            }
        }
        else
        {
            // log of sum of (lambda ^ i)/((i!) ^ exponent), for i in 0..Infinity.
            // Terms are added until the estimated remainder relative to the
            // running sum falls below termThreshold; the sum is kept in log space.

            double logLambda = Math.log(lambda);
            // sum holds the log of the latest term and logSum the log of the running total,
            // starting from the i = 0 and i = 1 terms, 1 and lambda.
            double sum = logLambda;
            double logSum = Math.log(lambda + 1.0);
            double termThreshold = 1E-10;
            int n;
            for (n = 2; n < 10000; n++)
            {
                // Each term is the previous term times lambda / n^exponent, so in log space nTerm
                // is added to sum. For lambda 2 and exponent 2, the n = 2 term is 2^2 / 2^2 = 1.
                double nTerm = logLambda - (exponent) * Math.log(n);
                sum += nTerm;
                logSum = SpecialFunctions.logSumExp(logSum, sum);
                if (nTerm < 0.0)
                {
                    // Once terms shrink, the tail is estimated as a geometric series with ratio
                    // exp(nTerm), and that estimate is taken relative to the running total. In the
                    // example above the total is 4, so ratio is (1 / 4) / (1 - 0.5) = 0.5 and the
                    // loop continues.
                    double ratio = Math.exp(sum - logSum) / (1.0 - Math.exp(nTerm));
                    if (ratio < termThreshold)
                    {
                        break;
                    }
                }
            }
            // When all 10000 terms ran without meeting the threshold and lambda^(1/exponent)
            // exceeds 10, logSum is replaced by a closed-form approximation. Otherwise the partial
            // sum is returned.
            if (n == 10000)
            {
                double lambdaEstimate = Math.pow(lambda, 1 / exponent);
                if (lambdaEstimate > 10.0)
                {
                    // 0.9189385332046728 is log(sqrt(2 * pi))
                    logSum = (exponent) * lambdaEstimate
                            - ((exponent - 1.0) / 2.0 / exponent) * logLambda
                            - ((exponent - 1.0)) * (0.9189385332046728)
                            - 0.5 * Math.log((exponent));
                }
            }
            return logSum;
        }
    }

    private boolean isDegenerate()
    {
        return (mean == 1.0 && exponent == 0.0);
    }

    private boolean isTrivial()
    {
        return (mean == 0 || EvidenceScope.isPositiveInfinity(exponent));
    }
}
