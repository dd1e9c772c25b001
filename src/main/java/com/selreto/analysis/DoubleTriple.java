package com.selreto.analysis;

// Holds three double values.
final class DoubleTriple {
    public double first;
    public double second;
    public double third;
}
