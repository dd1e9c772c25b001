/*
 * Read-only Gaussian statistics: per-row mean, variance and covariance, plus the total log scale
 * and size.
 */
package com.selreto.inference;

public interface GaussianStatistics {
    
    double getMean(int row);
    double getVariance(int row);
    double getCovariance(int index1, int index2);
    double getLogScale();
    boolean isFinite();
    int getSize();
}
