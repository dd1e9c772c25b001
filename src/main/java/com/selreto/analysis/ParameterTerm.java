package com.selreto.analysis;

final class ParameterTerm {
    
    public int index;
    public double value;
    public ParameterReference reference;
    
    public ParameterTerm(int row, int col, double value, ParameterReference reference) {
        this.reference = reference;
        this.index = row;
        this.value = value;
    }
    
}
