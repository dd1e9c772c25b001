/*
 * Distance measures a QueryDistribution can request; its constructor sets NONE.
 */
package com.selreto.inference;

/**
 Describes how the query should compute distance between distributions, if at all.
*/
public enum QueryDistance
{
    NONE,
    K_L_DIVERGENCE,        // kullback - leibler
    J_S_DIVERGENCE_BITS // jensen shannon in bits
}
