/*
 * Holds a sample's values together with a linear weight and a log value; the array is stored as
 * passed, without copying.
 */
package com.selreto.analysis;

final class WeightedSample {
    
    public double[] values;
    public double logValue;
    public double weight;
    
    public WeightedSample(double[] values, boolean[] flags, 
            double weight, double logValue) {
        
        this.values = values;
        this.weight = weight;
        this.logValue = logValue;
        
    }
    
}
