/*
 * Pairs an array of values with a log weight; the array is stored as passed.
 */
package com.selreto.analysis;

final class LogWeightedValues {
    
    public double logWeight;
    public double[] values;
    
    public LogWeightedValues(double[] values, double logWeight) {
        this.values = values;
        this.logWeight = logWeight;
    }
    
}
