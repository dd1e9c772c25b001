/*
 * Mutable holder for progress counts passed to DataProgress callbacks: unweighted and weighted
 * case counts, plus an optional temporal count.
 */
package com.selreto.data;

/**
 * Arguments describing the data progress
 *
 */
public final class DataProgressEventArgs {

    public final long getUnweightedCaseCount() {
        return unweightedCaseCount;
    }

    public final void setUnweightedCaseCount(long value) {
         unweightedCaseCount = value;
    }

    private long unweightedCaseCount;

    public final double getWeightedCaseCount() {
        return weightedCaseCount;
    }

    public final void setWeightedCaseCount(double value) {
         weightedCaseCount = value;
    }

    private double weightedCaseCount;

    public final Long getUnweightedTemporalCount() {
        return unweightedTemporalCount;
    }

    public final void setUnweightedTemporalCount(Long value) {
         unweightedTemporalCount = value;
    }

    /**
     * Boxed, so unlike the other counts it can be null, and it starts as null.
     */
    private Long unweightedTemporalCount;
}
