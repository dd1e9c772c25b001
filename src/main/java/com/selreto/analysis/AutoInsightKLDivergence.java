package com.selreto.analysis;

/**
 * K-L divergence between target distribution, and state distribution.
 */
public enum AutoInsightKLDivergence
{
    /**
     * Do not calculate K-L divergence.
     */
    NONE,

    /**
     * Calculate K-L divergence.
     */
    SIMPLE;

    private AutoInsightKLDivergence() {
    }
}
