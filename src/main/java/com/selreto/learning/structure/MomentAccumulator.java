/*
 * Running pooled mean, variance and weight; a null mean means no data.
 */
package com.selreto.learning.structure;

final class MomentAccumulator {

    public Double mean;
    public Double variance;
    public double weight;

    public MomentAccumulator() {
        this.weight = 0.0;
    }
    
}
