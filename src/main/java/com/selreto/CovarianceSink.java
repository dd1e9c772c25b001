/*
 * Callback that receives covariance values one double at a time.
 */
package com.selreto;

interface CovarianceSink {
    void addCovariance(double value);
}
