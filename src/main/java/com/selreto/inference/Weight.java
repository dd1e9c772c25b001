/*
 * Holds a positive weight in either linear or log form, with exactly one of the two fields set at
 * a time; each getter returns its stored field or derives it from the other with exp or log.
 */
package com.selreto.inference;

final class Weight
{
    private Double weight;
    private Double logWeight;
    
    public Weight(double weight)
    {
        this.setWeight(weight);
    }
    @Override
    public final boolean equals(Object o)
    {
        Weight w; 
        if (!((o instanceof Weight))) {
            return false;        
        }
        // Equality compares the stored form, so a weight constructed as e and one whose log weight
        // was set to 1 are not equal.
        if (!((equalOrNull(this.weight, (w = (Weight)o).weight) && equalOrNull(this.logWeight, w.logWeight)))) {
            return false;        
        }
        return true;    
    }
    
    private static boolean equalOrNull(Double x, Double y)
    {
        if (x != null)
        {
            return x.equals(y);
        } 
        
        if (y != null)
        {
            return y.equals(x);
        } 
        
        return true;
    
    }
    @Override
    public final int hashCode()
    {
        return (this.weight == null ? 0 : this.weight.hashCode()) + (this.logWeight == null ? 0 : this.logWeight.hashCode());
    }

    public final double getWeight() {
        return this.weight != null ? this.weight : Math.exp(this.logWeight);    
    }
    public final void setWeight(double value)
    {
        // Zero and negative weights are rejected because their logarithm is undefined.
        // setLogWeight needs no such check, since any real log maps to a positive weight; for
        // example, -0.693 gives about 0.5.
        if (value <= 0)
        {
            throw new IllegalArgumentException("Value: Weight must be positive.");
        } 
        
        if (!(this.weight == null || this.weight != value))
        {
            return;
        } 
        
        this.weight = value;
        this.logWeight = null;
    
    }

    public final double getLogWeight() {
        return this.logWeight != null ? this.logWeight : Math.log(this.weight);    
    }
    public final void setLogWeight(double value)
    {
        if (!(this.logWeight == null || this.logWeight != value))
        {
            return;
        } 
        
        this.logWeight = value;
        this.weight = null;
    
    }
}
