package com.selreto.data;

/**
 * The callback interface of actions to perform when training and testing.
 *
 */
public interface CrossValidationActions {
    /**
     * The learn action.
     * @param partitioning The partitioning for this action.
     * @return The cross validation network for the action.
     */
    CrossValidationNetwork learn(DataPartitioning partitioning);
    
    /**
     * The test action.
     * @param partitioning The partitioning for this action.
     * @param network The network to test.
     * @return The test results.
     */
    CrossValidationTestResult[] test(DataPartitioning partitioning, CrossValidationNetwork network);
    
    /**
     * The combine action.
     * @param testNumber The index of the test.
     * @param testResults The test results.
     * @return The cross validation score.
     */
    CrossValidationScore combine(int testNumber, CrossValidationTestResult[] testResults);
    
}
