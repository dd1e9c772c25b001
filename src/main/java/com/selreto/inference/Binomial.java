/*
 * Binomial distribution probabilities for filter expressions. Pmf exponentiates LogPmf. LogPmf
 * checks the count, builds a throwaway instance that validates n and p and stores p as log odds,
 * and then evaluates the log probability in closed form. When p is exactly 0 or 1, it handles the
 * point mass separately.
 */
package com.selreto.inference;

/**
 * Represents an allowable type for expressions on distributions.
 */
@ExpressionTypePresent
final class Binomial
{
    /**
     * Calculates the probability mass function (pmf) of the specified value.
     * @param successCount The number of successes.
     * @param trialCount The number of trials.
     * @param probSuccess The probability of a success in a single trial.
     * @return The probability mass function (pmf).
     */
    @ExpressionMemberPresent
    static public double Pmf(int successCount, int trialCount, double probSuccess)
    {
        return Math.exp(Binomial.LogPmf(successCount, trialCount, probSuccess));
    }

    /**
     * Calculates the log probability mass function (pmf) of the specified value.
     * @param successCount The number of successes.
     * @param trialCount The number of trials.
     * @param probSuccess The probability of a success in a single trial.
     * @return The log probability mass function (pmf).
     */
    @ExpressionMemberPresent
    static public double LogPmf(int successCount, int trialCount, double probSuccess)
    {
        if (successCount < 0)
        {
            throw new IllegalArgumentException("successCount: Success count cannot be negative.");
        }
        // A count above trialCount throws here, so the negative-infinity return below is never
        // reached from this method.
        if (successCount > trialCount)
        {
            throw new IllegalArgumentException("Success count cannot be greater than the trial count.");
        }
        Binomial dist = new Binomial(trialCount, probSuccess);
        int count = successCount;
        if (count < 0 || count > dist.trialCount)
        {
            return Double.NEGATIVE_INFINITY;
        }
        // A probability of exactly 0 or 1 makes logit infinite. All probability then sits on 0
        // successes (p = 0) or on trialCount successes (p = 1), so the result is 0 for that count
        // and negative infinity for any other.
        if (Double.isInfinite(dist.logOdds) || Double.isInfinite(dist.successWeight) || Double.isInfinite(dist.failureWeight))
        {
            if (count == (EvidenceScope.isPositiveInfinity(dist.logOdds) ? dist.trialCount : (EvidenceScope.isNegativeInfinity(dist.logOdds) ? 0 : (int) Math.round(SpecialFunctions.sigmoid(dist.logOdds) * dist.trialCount))))
            {
                return Math.log(1);
            }
            else
            {
                return Math.log(0);
            }
        }
        // Computes log C(n,k) + k * logOdds + n * log(1 - p), using log(1 - p) =
        // logSigmoid(-logOdds). For n 2, k 1, p 0.5: log 2 + 0 + 2 * log 0.5 = log 0.5.
        return SpecialFunctions.logGamma(dist.trialCount + 1) - dist.successWeight * SpecialFunctions.logGamma(count + 1) - dist.failureWeight * SpecialFunctions.logGamma(dist.trialCount - count + 1) + count * dist.logOdds + dist.trialCount * SpecialFunctions.logSigmoid(-dist.logOdds);
    }

    private int trialCount;
    /**
     * The success probability stored as log odds, logit(p).
     */
    private double logOdds;
    private double successWeight;
    private double failureWeight;

    /**
     * Requires n >= 1 and p in [0,1]. Both log-gamma weights are fixed at 1.
     */
    private Binomial(int trialCount, double probSuccess)
    {
        if (trialCount <= 0)
        {
            throw new IllegalArgumentException("Trial count cannot be less than one.");
        }
        if (probSuccess < 0)
        {
            throw new IllegalArgumentException("Probability of success cannot be negative.");
        }
        if (probSuccess > 1)
        {
            throw new IllegalArgumentException("Probability of success cannot be greater than 1.");
        }
        this.trialCount = trialCount;
        this.logOdds = SpecialFunctions.logit(probSuccess);
        this.successWeight = 1;
        this.failureWeight = 1;
    }

}
