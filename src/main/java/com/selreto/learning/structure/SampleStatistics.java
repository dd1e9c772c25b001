/*
 * Weighted sample moments of a set of continuous variables.
 */
package com.selreto.learning.structure;

interface SampleStatistics {

    /**
     * Gets the mean of variable i.
     */
    double getMean(int i);

    /**
     * Gets the variance of variable i (never negative).
     */
    double getVariance(int i);

    /**
     * Gets the covariance of variables i and j (the variance when i equals j).
     */
    double getCovariance(int i, int j);

    /**
     * Gets the natural log of the total weight of the observations.
     */
    double getLogTotalWeight();

    /**
     * Whether any observation with a positive weight was added.
     */
    boolean isValid();

    /**
     * Gets the number of variables.
     */
    int getSize();
}
