package com.selreto;

/**
 * An enumeration corresponding to different kinds of normalization
 * operations that can be performed on a table.
 */
public enum TableExpressionNormalization {

    /**
     * No normalization.
     */
    NONE,

    /**
     * Normalize the table. i.e. Ensure probabilities sum to 1.
     */
    NORMALIZE,

    /**
     * Normalize the table and if any columns cannot be normalized (because they sum to zero) assign them 1 (i.e. probability).
     */
    NORMALIZE_UNIFY_ZERO_SUM

}
