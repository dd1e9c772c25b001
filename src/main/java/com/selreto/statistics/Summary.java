package com.selreto.statistics;

final class Summary {
    public double total;
    public Double first;
    public Double second;
}
