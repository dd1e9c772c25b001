package com.selreto.analysis;

import com.selreto.data.DataPartitionMethod;
import com.selreto.data.DataPartitioning;

/**
 * Provides cross validation functionality. Cross validation is a technique to test model accuracy when
 * there is insufficient data for a separate independent test set.
 */
public final class CrossValidation {

	/*
	 * Ensure we do not create instances of this class.
	 */
	private CrossValidation() {

	}

	/**
	 * Performs k fold cross validation.
	 * 
	 * @param k                   The number of partitions.
	 * @param numberOfTestResults The number of test results for each partition. Usually 1, but more if testing multiple
	 *                            metrics.
	 *      
	 * @param actions             An instance of a class with methods that will be called for each partition.
	 * 
	 * @return An array of cross validation scores, one for each test metric.
	 */
    public static CrossValidationScore[] kFold(int k, int numberOfTestResults, CrossValidationActions actions) {
		
		if (actions == null) {
			throw new NullPointerException("actions");
		}

		CrossValidationNetwork[] models = new CrossValidationNetwork[k];

		// 1. loop building up models 
		for (int i = 0; i < k; i++) {
			// Learn using all data up to and including partition i-1 and from partition i+1

			DataPartitioning partitioning = new DataPartitioning(i, DataPartitionMethod.EXCLUDE_PARTITION_DATA);
			models[i] = actions.learn(partitioning);
		}

		
		
		// 2. loop testing models

		CrossValidationTestResult[][] unprocessedResults = new CrossValidationTestResult[numberOfTestResults][];
		for (int j=0;j<numberOfTestResults;j++) {
			unprocessedResults[j] = new CrossValidationTestResult[k];
		}
		
		for (int i = 0; i < k; i++) {
			// Test using only partition i and model built from partitions 0 to i-1 and
			// model built from partition i+1 to k
			DataPartitioning partitioning = new DataPartitioning(i, DataPartitionMethod.INCLUDE_PARTITION_DATA);

			CrossValidationTestResult[] results = actions.test(partitioning, models[i]);
			if (results.length != numberOfTestResults) {
				throw new IllegalStateException(String.format(
						"Unexpected number of test results returned.  Expected the same number of results as the number of metrics [%d], but found [%d].",
						numberOfTestResults, results.length));
			}
			for (int j=0;j<numberOfTestResults;j++) {
				unprocessedResults[j][i] = results[j];
			}
		}
		
		CrossValidationScore[] scores = new CrossValidationScore[numberOfTestResults];
		for (int j=0;j<numberOfTestResults;j++) {
			scores[j] = actions.combine(j, unprocessedResults[j]);
		}
		
		return scores;
	}

	/**
	 * Combines the results from each of the test set in the cross validation procedure. 
	 * 
	 * @param testResults The test results from each test set in the cross validation procedure.
	 *
	 * @param method      The combine method to use. 
	 * 
	 * @return The global score for the cross validation procedure.
	 */
	public static double combine(Iterable<CrossValidationTestResult> testResults, CrossValidationCombineMethod method) {
    	
		if (testResults == null) {
			throw new NullPointerException("testResults");
		}
		
        switch (method) {
		case R_SQUARED:
			
			R2CrossValidationTestResult combined = null;
			
			for (CrossValidationTestResult obj : testResults) {
				
				R2CrossValidationTestResult r2Obj = obj instanceof R2CrossValidationTestResult?(R2CrossValidationTestResult)obj:null;
				
				if (r2Obj == null) {
                    throw new IllegalArgumentException(String.format("To combine R squared statistics, you must pass in instances of %s", R2CrossValidationTestResult.class));
                }
				if (obj.getWeightedCaseCount() == 0) {
                    throw new IllegalArgumentException("Weighted case count of each R squared statistic must be positive.");
                }
				
				if (combined == null) {
					combined = r2Obj;
					continue;
				}

				// combine with previous, pooling the sums of squared errors
				double sst = combined.getVarianceActual() * combined.getWeightedCaseCount();
				double sst2 = r2Obj.getVarianceActual() * r2Obj.getWeightedCaseCount();
				double sse = (1 - combined.numericValue()) * sst + (1 - r2Obj.numericValue()) * sst2;

				PooledStatistics pooled = new PooledStatistics();
				pooled.add(combined.getMeanActual(), combined.getVarianceActual(), combined.getWeightedCaseCount());
				pooled.add(r2Obj.getMeanActual(), r2Obj.getVarianceActual(), r2Obj.getWeightedCaseCount());

				double rSquared = 1 - sse / (pooled.variance * (combined.getWeightedCaseCount() + r2Obj.getWeightedCaseCount()));

				combined = new R2CrossValidationTestResult(combined.getWeightedCaseCount() + r2Obj.getWeightedCaseCount(),
						rSquared, pooled.mean, pooled.variance);
			}
			
			if (combined == null) {
                throw new IllegalArgumentException("No test results were found.");
            }
            return combined.numericValue();
		
		case WEIGHTED_AVERAGE:
			WeightedMean mean = new WeightedMean();
			for (CrossValidationTestResult obj : testResults) {
				Double r = obj.numericValue();
				if (r == null) {
                    throw new java.lang.IllegalStateException("Test result does not have a numeric value.");
                }
				double weight = obj.getWeightedCaseCount();
				mean.add(r, weight);
			}
			Double weightedMean = mean.mean();
			if (weightedMean == null) {
                throw new java.lang.IllegalStateException("Zero support detected");
            }
			return mean.mean();
		case UNWEIGHTED_SUM:
			double sum = 0;
			for (CrossValidationTestResult obj : testResults) {
				Double r = obj.numericValue();
				if (r == null) {
                    throw new java.lang.IllegalStateException("Test result does not have a numeric value.");
                }
				// ignore weight
				sum += r;
			}
			return sum;
		default:
			throw new UnsupportedOperationException(String.format("Method [%s] not supported",method));
		}
	}
	

}
