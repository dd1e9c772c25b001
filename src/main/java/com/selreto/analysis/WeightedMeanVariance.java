/*
 * Accumulates a weighted mean and weighted population variance one sample at a time. Zero-weight
 * samples are ignored and negative ones rejected, and mean and variance stay null until the first
 * positive-weight sample.
 */
package com.selreto.analysis;

// Incrementally accumulates a weighted mean and variance.
final class WeightedMeanVariance {
    public Double mean;
    public Double variance;
    public double totalWeight;

    public final void add(double value, double weight) {
        if (weight == 0) {
            return;
        } else if (weight < 0) {
            throw new IllegalArgumentException("Negative weights not supported");
        }
        if (mean == null) {
            mean = value;
            variance = 0.0;
        } else {
            double newTotalWeight = totalWeight + weight;

            double weight2 = weight / newTotalWeight;
            double weight1 = totalWeight / newTotalWeight;

            double mean1 = mean;
            mean += (value - mean1) * weight2;
            // Example: add(2, 1) then add(4, 1) gives weights 0.5 and 0.5, mean 3 and variance
            // 0.5(2 + 0) = 1.
            variance = weight1 * (((value - mean1) * weight2 * (value - mean1)) + variance);
        }
        totalWeight += weight;
    }
}
