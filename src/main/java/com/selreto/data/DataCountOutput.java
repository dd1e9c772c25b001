package com.selreto.data;

/**
 * The output from counting a static data set
 */
public final class DataCountOutput {
        
    private double weightedCaseCount;

    /**
     * The weighted case count.
     * If the data set has no weighting applied it will be equivalent to the unweighted case count.
     */
    public final double getWeightedCaseCount() {
        return weightedCaseCount;
    }

    final void setWeightedCaseCount(double weightedCaseCount) {
        this.weightedCaseCount = weightedCaseCount;
    }

    private long unweightedCaseCount;

    /**
     * The unweighted case count. This is the count of cases, without counting the weight column.
     */
    public final long getUnweightedCaseCount() {
        return unweightedCaseCount;
    }

    final void setUnweightedCaseCount(long unweightedCaseCount) {
        this.unweightedCaseCount = unweightedCaseCount;
    }
}
