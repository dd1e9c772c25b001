/*
 * Holds sampling options whose setters reject out-of-range values with IllegalArgumentException.
 * Size must be null or non-negative, rate lies in [0,1] and starts at 0, and threshold is null or
 * in [0,1].
 */
package com.selreto.data.sampling;

final class SamplingSettings
{
    private Integer size;

    public final Integer getSize() { return size; }

    public final void setSize(Integer value) { 
        if (value != null && value < 0) throw new IllegalArgumentException("Value must be non negative");
        this.size = value; 
    }

    private double rate = 0.0;
    public final double getRate() { return rate; }
    public final void setRate(double value) { 
        if (value < 0 || value > 1) throw new IllegalArgumentException("Value must be between 0 and 1"); 
        this.rate = value; 
    }

    private Double threshold;
    public final Double getThreshold() { return threshold; }
    public final void setThreshold(Double value) {       
        if (value != null && (value < 0 || value > 1)) throw new IllegalArgumentException("Value must be between 0 and 1, or null"); 
        this.threshold = value; 
    }

    private VariableList variables = new VariableList();
    /**
     * Returns the live list, so callers add and remove variables on it directly; there is no
     * setter.
     */
    public final VariableList getVariables() { return this.variables; }
}
