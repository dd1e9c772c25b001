package com.selreto.analysis;

/**
 * Represents a final score after cross validation and combination of test results.
 */
public interface CrossValidationScore {

	/**
	 * The score for a particular test metric.
	 * This is a global score that is passed through from the results of each test of a particular metric previously
	 * combined using one of the {@link CrossValidationActions#combine} methods.
	 * 
	 * @return The score after combination across cross validation tests of a particular metric.
	 */
    public double getScore();
    
}
