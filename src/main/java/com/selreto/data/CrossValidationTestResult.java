package com.selreto.data;

/**
 * A result from test for a single test partition.
 *
 */
public interface CrossValidationTestResult {

    /**
     * The weighted case count for this test result.
     */
    double getWeightedCaseCount();

    /**
     * The numeric value of this test result.
     * This value is used by the WEIGHTED_AVERAGE and UNWEIGHTED_SUM combine methods.
     * @return The numeric value or null if it's not applicable.
     */
    Double numericValue();

    /**
     * The value of this test result.
     */
    Object getValue();
}
