/*
 * Records the evidence and summed log-likelihood of one sample against a network, then freezes
 * them with recordTime. recordValue and recordLogWeight throw IllegalStateException once sealed, and
 * recordInitial copies the recorded evidence into an empty Evidence and returns the
 * log-likelihood.
 */
package com.selreto.inference;

import com.selreto.Network;
import com.selreto.Variable;

final class SampleRecorder {
    
    private Evidence evidence;
    /**
     * Stays null until the first recordLogWeight, which tells "nothing recorded" apart from a sum
     * of 0.
     */
    private Double logLikelihood;
    private boolean sealed;
    private Integer queryTime;
    
    public SampleRecorder(Network network) {
        this.evidence = new DefaultEvidence(network);
    }
    
    public final boolean isSealed() {
        return this.sealed;
    }
    
    public final void recordTime(Integer time) {
        
        if (this.sealed) {
            throw new IllegalStateException(); // already sealed
        }
        
        this.sealed = true;
        
        if (this.queryTime != null) {
            throw new IllegalStateException();
        }
        
        this.queryTime = time;
    }
    
    /**
     * The target must be empty; when no log-likelihood was ever added, the target is left
     * untouched and 0 is returned.
     */
    public final double recordInitial(Evidence evidence) {
        
        if (evidence.size() != 0) {
            throw new IllegalStateException(); // expected empty
        }
        
        if (this.logLikelihood != null) {
            
            // copy entries from history
            
            evidence.copy(this.evidence);
            return this.logLikelihood;
        }
        else {
            return 0;
        }
    }
    
    public final void recordValue(Variable variable, Integer time, Double value) {
        
        if (this.sealed) {
            // cannot change sample we have recorded
            
            throw new IllegalStateException();
        }
        
        this.evidence.set(variable, value, time);        
    }
    
    public final Integer getTime() {
        
        return this.queryTime;
    }
    
    /**
     * The first call stores input; later calls add to it, so -1.2 then -0.3 gives -1.5.
     */
    public final void recordLogWeight(double input) {

        if (this.sealed) {
            // cannot change sample we have recorded
            
            throw new IllegalStateException();
        }
        
        if(this.logLikelihood != null) {
            
           this.logLikelihood = this.logLikelihood + input;
        }
        else {
           this.logLikelihood = input;
       }
    }    
    
}
