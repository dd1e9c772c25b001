/*
 * Keeps a running weighted mean in constant space by moving the mean toward each new value by that
 * value's share of the total weight.
 */
package com.selreto.data;

/**
    /// Algorithm to compute weighted mean iteratively.
   */
final
class WeightedAverage
{
    private double mean;
    private double totalWeight;

    /**
     * Add data and weight.
     */
    public final void add(double value, double weight)
    {
        if (weight < 0)
        {
            throw new IllegalArgumentException("weight cannot be negative");
        }
        else if (weight == 0)
        {
            // Zero weight is skipped, which also avoids 0/0 when nothing has been added yet.
            return;
        }

        double temp = weight / (weight + totalWeight);

        // For example, add(10,1) sets the mean to 10; add(20,3) then gives temp 0.75 and a mean of
        // 17.5, which equals (10+60)/4.
        mean += temp * (value - mean);

        totalWeight += weight;
    }

    /**
     * Weighted mean.
     */
    public final Double getAverage()
    {
        // Returns null rather than 0 when no positive weight has been added.
        if (totalWeight == 0)
        {
            return null;
        }
        else
        {
            return Double.valueOf(mean);
        }
    }

}
