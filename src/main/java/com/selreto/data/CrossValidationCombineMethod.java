package com.selreto.data;

/**
 * The available options for combining cross validation test statistics.
 */
public enum CrossValidationCombineMethod {
    /**
     * The weighted average, using the weighted case count as a weight.
     */
    WEIGHTED_AVERAGE,
    /**
     * The unweighted sum of each test result's value.
     */
    UNWEIGHTED_SUM,
    /**
     * A combined r squared.
     */
    R_SQUARED,
}
