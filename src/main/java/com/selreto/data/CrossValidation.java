/*
 * Runs k-fold cross validation through caller-supplied callbacks and merges per-fold test
 * statistics. Fold i always trains on every partition except i and tests on partition i alone, and
 * both kFoldList and kFold build that same pair of DataPartitioning values. kFold trains all k
 * networks before testing any, regroups the per-fold results by metric, and hands each metric's k
 * results to the callbacks' combine. The static combine is a helper such a callback can use to
 * reduce those results to one number.
 */
package com.selreto.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper functions for cross validation
 *
 */
public final class CrossValidation {

    /**
     * Private constructor, so the class offers only static calls.
     */
    private CrossValidation() {

    }

    /**
     * Partitions a dataset into a list of data partitionings.
     * @param partitionCount The total number of partitions of the data set (k).
     * @return A list object containing the CrossValidationOutput objects.
     */
    public static List<CrossValidationOutput> kFoldList(int partitionCount) {
        // Returns an empty list when partitionCount is zero or negative, since the loop never
        // runs.
        List<CrossValidationOutput> folds = new ArrayList<>();

        for (int i = 0; i < partitionCount; i++) {
            // The training side excludes partition i and the test side includes only it, so for k
            // = 3 fold 1 trains on partitions 0 and 2 and tests on 1.
            DataPartitioning trainingPartitioning = new DataPartitioning(i, DataPartitionMethod.EXCLUDE_PARTITION_DATA, partitionCount);

            DataPartitioning testPartitioning = new DataPartitioning(i, DataPartitionMethod.INCLUDE_PARTITION_DATA, partitionCount);

            CrossValidationOutput fold = new CrossValidationOutput(i, trainingPartitioning, testPartitioning);

            folds.add(fold);
        }
        return folds;
    }

    /**
     * Partitions the data and executes each of the cross validation actions.
     * @param partitionCount The total number of partitions in the data set.
     * @param testMetricCount The total number of test metrics to be produced in each test result.
     * @param actions An object containing the cross validation actions.
     * @return An array containing the CrossValidationScore objects
     */
    public static CrossValidationScore[] kFold(int partitionCount, int testMetricCount, CrossValidationActions actions) {
        // Checked first, so a null callback fails before any array is allocated or any learning
        // starts.
        if (actions == null) {
            throw new NullPointerException("actions");
        }

        // A negative partitionCount makes this allocation throw NegativeArraySizeException; zero
        // yields no networks, and combine later receives empty arrays.
        CrossValidationNetwork[] networks = new CrossValidationNetwork[partitionCount];

        // All k networks are trained before any testing, so every trained network is referenced at
        // once, and learn sees the folds in order 0 to k-1.
        for (int i = 0; i < partitionCount; i++) {
            DataPartitioning trainingPartitioning = new DataPartitioning(i, DataPartitionMethod.EXCLUDE_PARTITION_DATA, partitionCount);

            networks[i] = actions.learn(trainingPartitioning);
        }

        // Results are stored metric-first as results[m][i], so each metric's k fold results form
        // one array for combine; 2 metrics and 3 folds give a 2 by 3 grid.
        CrossValidationTestResult[][] results = new CrossValidationTestResult[testMetricCount][];

        for (int m = 0; m < testMetricCount; m++) {
            results[m] = new CrossValidationTestResult[partitionCount];
            
        }

        for (int i = 0; i < partitionCount; i++) {
            DataPartitioning testPartitioning = new DataPartitioning(i, DataPartitionMethod.INCLUDE_PARTITION_DATA, partitionCount);

            CrossValidationNetwork network = networks[i];

            // Fold i's test partition is paired with the network trained without it.
            CrossValidationTestResult[] testResults = actions.test(testPartitioning, network);

            // Every fold must return exactly one result per metric, in metric order, or entries in
            // the regrouped grid would be missing or dropped.
            if (testResults.length != testMetricCount) {
                throw new IllegalStateException(String.format("Unexpected number of test results returned.  Expected the same number of " +
                        "results as the number of metrics [%d], but found [%d].", testMetricCount, testResults.length));

            }
            for (int m = 0; m < testMetricCount; m++) {
                results[m][i] = testResults[m];
            }
        }

        CrossValidationScore[] scores = new CrossValidationScore[testMetricCount];


        // combine is called once per metric with its index m and that metric's k fold results, and
        // its return value is taken directly as the score.
        for (int m = 0; m < testMetricCount; m++) {
            // Pass the results to be combined
            CrossValidationScore result = actions.combine(m, results[m]);

            scores[m] = result;
        }
        return scores;
    }

    public static double combine(Iterable<CrossValidationTestResult> testResults, CrossValidationCombineMethod method) {

        if (testResults == null) {
            throw new NullPointerException("testResults");
        }

        switch (method) {
            case WEIGHTED_AVERAGE: {
                WeightedAverage average = new WeightedAverage();

                for (CrossValidationTestResult testResult : testResults) {
                    // A null numericValue means the result has no scalar, which neither averaging
                    // nor summing can use.
                    Double numvalue = testResult.numericValue();
                    if (numvalue == null) {
                        throw new IllegalStateException("Test result does not have a numeric value.");
                    }
                    double value = numvalue;
                    // The fold's weighted case count is the support for its value; a standard
                    // weighted average of 0.8 and 0.6 with supports 30 and 10 is (24 + 6) / 40 =
                    // 0.75.
                    double support = testResult.getWeightedCaseCount();
                    average.add(value, support);
                }

                Double myaverage = average.getAverage();

                // A null average is treated as zero total support and rejected.
                if (myaverage == null) {
                    throw new IllegalStateException("Zero support detected");
                }

                return average.getAverage();
            }
            case UNWEIGHTED_SUM: {
                // Plain sum of the values; an empty input returns 0.
                double sum = 0;

                for (CrossValidationTestResult testResult : testResults) {
                    Double numvalue = testResult.numericValue();
                    if (numvalue == null) {
                        throw new IllegalStateException("Test result does not have a numeric value.");
                    }

                    sum += numvalue;
                }

                return sum;
            }
            case R_SQUARED: {
                R2CrossValidationTestResult combined = null;

                for (CrossValidationTestResult testResult : testResults) {
                    // Only R2CrossValidationTestResult carries the mean and variance needed to
                    // pool R squared, so any other result type is rejected.
                    R2CrossValidationTestResult r2Result = (testResult instanceof R2CrossValidationTestResult ? (R2CrossValidationTestResult)testResult : null);

                    if (r2Result == null) {
                        throw new IllegalArgumentException(String.format("To combine R squared statistics, you must pass in instances of %s", R2CrossValidationTestResult.class));
                    }
                    // Zero-count folds are rejected because the pooled denominator below scales by
                    // the summed counts.
                    if (r2Result.getWeightedCaseCount() == 0) {
                        throw new IllegalArgumentException("Weighted case count of each R squared statistic must be positive.");
                    }

                    // The first result seeds the merge, so a single result is returned with its
                    // own R squared.
                    if (combined == null) {
                        combined = r2Result;
                    } else {
                        R2CrossValidationTestResult left = combined;
                        R2CrossValidationTestResult right = r2Result;

                        // Variance times count gives each side's total sum of squares, and that
                        // times (1 - R2) recovers its residual sum of squares; the two residuals
                        // are added.
                        double ssel = left.getVarianceActual() * left.getWeightedCaseCount();
                        double sser = right.getVarianceActual() * right.getWeightedCaseCount();

                        double total = ssel * (1 - left.numericValue());
                        total += sser * (1 - right.numericValue());

                        CombinedStatistics stats = new CombinedStatistics();

                        stats.add(left.getMeanActual(), left.getVarianceActual(), left.getWeightedCaseCount());
                        stats.add(right.getMeanActual(), right.getVarianceActual(), right.getWeightedCaseCount());

                        // The new R squared is 1 minus total residual over the pooled total sum of
                        // squares. Example: counts 10 and 10, variances 2 and 2, R2 0.5 and 0.75
                        // give residuals 10 and 5; if the pooled variance is 2, the result is 1 -
                        // 15/40 = 0.625.
                        double r2 = 1 - (total / (stats.variance * (left.getWeightedCaseCount() + right.getWeightedCaseCount())));

                        // The merged result becomes the left side for the next fold, so pooling
                        // runs pairwise from left to right.
                        combined = new R2CrossValidationTestResult(left.getWeightedCaseCount() + right.getWeightedCaseCount(),
                                r2, stats.mean, stats.variance);
                    }
                }

                // Reached only with an empty input.
                if (combined == null) {
                    throw new IllegalArgumentException("No test results were found.");
                }

                return combined.numericValue();
            }
            default:
                throw new UnsupportedOperationException(String.format("Method [%s] not supported", method));
        }
    }

}
