/*
 * Accumulates evidence values and a summed weight for one sample until setSeed locks it. After
 * that, setEvidence, addWeight and a second setSeed throw. transferTo copies the evidence into an
 * empty target and returns the weight, or returns 0 and copies nothing if no weight was added.
 */
package com.selreto.data.sampling;

import com.selreto.Network;
import com.selreto.Variable;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;

final class WeightedEvidence
{
    public WeightedEvidence(Network network)
    {
        this.evidence = new DefaultEvidence(network);
    }
    
    /**
     * Stays null until addWeight is first called, which separates "never weighted" from a sum of
     * zero.
     */
    private Double weight;

    private boolean locked;
    public final boolean isLocked() { return locked; }

    private Integer seed;
    
    public final void setSeed(Integer value)
    {
        // The lock is set first, even for a null seed, so setSeed succeeds at most once.
        if(locked) throw new IllegalStateException();
        locked = true;
        if (seed != null) throw new IllegalStateException();
        seed = value;
    }
    
    private Evidence evidence;
    
    public final double transferTo(Evidence other)
    {
        if (other.size() != 0) throw new IllegalStateException();
        if (this.weight != null)
        {
            other.copy(this.evidence);
            return this.weight;
        }
        else
        {
            return 0;
        }
    }

    public final void setEvidence(Variable variable, Integer time, Double value)
    {            
        if(this.locked) throw new IllegalStateException();
        this.evidence.set(variable, value, time);
    }        
    
    public final Integer getSeed() { return this.seed; }

    public final void addWeight(double weight)
    {
        if(this.locked) throw new IllegalStateException();
        if (this.weight != null)
        {
            this.weight = this.weight + weight;
        }
        else
        {
            this.weight = weight;
        }
    }
}
