package com.selreto.analysis;

/**
 * Specifies a method for combining cross validation test results.
 */
public enum CrossValidationCombineMethod {
	/**
	 * Combine results using weighted average.
	 */
	WEIGHTED_AVERAGE,

	/**
	 * Combine results using unweighted sum.
	 */
    UNWEIGHTED_SUM,

	/**
	 * Combine results using R squared - the test results must be of type {@link R2CrossValidationTestResult}.
	 */
    R_SQUARED;
}
