package com.selreto.analysis;

/**
 * J-S divergence between target distribution, and state distribution.
 */
public enum AutoInsightJSDivergence
{
    /**
     * Do not calculate J-S divergence.
     */
    NONE,

    /**
     * Calculate J-S divergence.
     */
    SIMPLE;

    private AutoInsightJSDivergence() {
    }
}
