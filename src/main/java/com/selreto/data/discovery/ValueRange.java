package com.selreto.data.discovery;

final class ValueRange {

    public Double min;
    public Double max;

    public double weight;
}
