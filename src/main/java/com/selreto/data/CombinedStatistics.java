/*
 * Merges groups summarised by mean, variance and weight into one running mean and variance,
 * without revisiting the underlying data.
 */
package com.selreto.data;

/**
    /// Algorithm to combine statistics iteratively.
   */
final
class CombinedStatistics
{

    private double totalWeight;
    public Double mean;
    public Double variance;

    public
    final void add(double otherMean, double otherVariance, double otherWeight)
    {

        if (otherWeight == 0)
        {
            return;
        }
        else if (mean == null)
        {
            mean = otherMean;
            variance = otherVariance;
            totalWeight = otherWeight;
            return;
        }

        double temp = totalWeight + otherWeight;
        double nA = otherWeight / temp;
        double nX = totalWeight / temp;
        double meanDiff = otherMean - mean;

        // NB updates mean before variance
        mean += nA * meanDiff;
        // For example, mean 0, variance 1 and weight 1 merged with mean 2, variance 1 and weight 1
        // gives nA = nX = 0.5 and meanDiff 2, so the mean becomes 1 and the variance 0.5*(1+2)+0.5
        // = 2.
        variance = nX * (variance + nA * meanDiff * meanDiff) + nA * otherVariance;

        totalWeight = temp;
    }

}
