package com.selreto.analysis;

import com.selreto.data.DataPartitioning;

/**
 * Actions called for each partition during cross validation.
 */
public interface CrossValidationActions {
	
	/**
	 * Learn a new model from a subset of the available data. This method should return a model that is learned using only the rows 
	 * that match the filter specified in the <code>dataPartitioning</code> parameter passed in.
	 * 
	 * @param dataPartitioning Defines which rows should be used.
	 * 
	 * @return The learned model.
	 */
	CrossValidationNetwork learn(DataPartitioning dataPartitioning);

	/**
	 * Test a model using a subset of available data.
	 * @param dataPartitioning Defines which rows should be used.
	 * 
	 * @param model The model to test (learned using the learn method).
	 *          
	 * @return The test results for the model on the subset of data partitioning.
	 */
	CrossValidationTestResult[] test(DataPartitioning dataPartitioning, CrossValidationNetwork model);

	CrossValidationScore combine(int testIndex, CrossValidationTestResult[] results);
	
}
