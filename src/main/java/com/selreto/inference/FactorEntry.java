package com.selreto.inference;

import com.selreto.Distribution;

final class FactorEntry {

    /**
     * The distribution associated with this entry.
     */
    public Distribution distribution;

    public double weight = 1;

    public double offset;
}
