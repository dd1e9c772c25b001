/*
 * Holds a double total plus boxed mean and variance, which start null.
 */
package com.selreto.statistics;

final class Summary {
    public double total;
    public Double mean;
    public Double variance;
}
