/*
 * Mutable record of an index, a value and a parameter reference; the constructor stores only these
 * three of its arguments.
 */
package com.selreto.analysis;

final class ParameterTerm {
    
    public int index;
    public double value;
    public ParameterReference reference;
    
    public ParameterTerm(int index, int headIndex, double value, ParameterReference reference) {
        this.reference = reference;
        this.index = index;
        this.value = value;
    }
    
}
