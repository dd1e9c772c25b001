package com.selreto.analysis;

/**
 * The result of testing a model on a single partition during cross validation.
 */
public interface CrossValidationTestResult {

	/**
	 * Weighted count associated with the model predictions on the data on which the model was tested. This is used to
	 * combine tests. 
	 * 
	 * @return The weighted case count.
	 */
    public double getWeightedCaseCount();
    
    /**
	 * The result of the test. This should be an immutable object so that the test result can be reused in other tests later.
	 *
	 * @return The value of the test.
	 */
    public Object getValue();
    
    /**
     * Returns the numeric representation of the test result.
     * 
     * @return The value as a {@link Double} or
	 * <code>null</code> if it is not numerical.
     */
    public Double numericValue();
}
