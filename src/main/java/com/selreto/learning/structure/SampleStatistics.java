/*
 * Weighted sample moments of a set of continuous variables.
 */
package com.selreto.learning.structure;

interface SampleStatistics {

    /**
     * Gets the mean of variable i.
     */
    double getWeight(int i);

    /**
     * Gets the variance of variable i (never negative).
     */
    double getProbability(int i);

    /**
     * Gets the covariance of variables i and j (the variance when i equals j).
     */
    double getJointWeight(int i, int j);

    /**
     * Gets the natural log of the total weight of the observations.
     */
    double getTotalWeight();

    /**
     * Whether any observation with a positive weight was added.
     */
    boolean isValid();

    /**
     * Gets the number of variables.
     */
    int getSize();
}
