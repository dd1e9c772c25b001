/*
 * Read access to the weighted means, covariances and total log weight of vectors.
 */
package com.selreto.analysis;

interface GaussianMomentSource {
    double mean(int i);
    double variance(int i);
    double covariance(int i, int j);
    double logTotalWeight();
    boolean hasWeight();
    int size();
}
