package com.selreto;

interface CovarianceSink {
    void accept(double value);
}
