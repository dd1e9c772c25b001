/*
 * Plain holder of a weight with an optional mean and variance.
 */
package com.selreto.data.discovery;

final class ValueRange {

    public Double mean;
    public Double variance;

    public double weight;
}
