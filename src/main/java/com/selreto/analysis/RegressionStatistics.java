/*
 * Computes regression error statistics by comparing a numeric actual column with a numeric
 * predicted column over every row of a data reader, each row optionally weighted by a third
 * numeric column. create runs the reader command twice. The first pass accumulates the weighted
 * mean and variance of the actual values. The second pass needs that mean to accumulate residual
 * errors and the baseline spread used for R squared. Both passes resolve column indices through
 * bindColumns and read rows through readObservation, which decides which rows count; the getters
 * only expose results fixed at creation.
 */
package com.selreto.analysis;

import com.selreto.data.DataReader;
import com.selreto.data.DataReaderCommand;

/**
 * Some basic regression statistics calculator.
 * <p/>
 * The statistics include mean absolute error, mean squared error, R squared etc.
 * <p/>
 * Optionally allows a <em>caseWeightColumn</em>, which can be a continuous value (which will act
 * as a weight on the case), or a binary value, which can indicate a case to be discarded.
 */
public final class RegressionStatistics {

    /**
     * Instances are built only through the static create methods, which fill the fields before
     * returning.
     */
    private RegressionStatistics() {

    }

    /**
     * Unweighted form: every accepted row gets weight 1.
     */
    public static RegressionStatistics create(DataReaderCommand readerCommand, String actual, String predicted) {
        return create(readerCommand, actual, predicted, null);
    }

    private String actualColumn;
    private String predictedColumn;
    /**
     * Null means no weight column; caseWeightIndex then stays null and every row has weight 1.
     */
    private String caseWeightColumn;

    private WeightedMeanVariance meanAbsoluteError = new WeightedMeanVariance();
    private WeightedMeanVariance meanSquaredError = new WeightedMeanVariance();
    /**
     * Null until the second pass accepts a row; afterwards it holds the sum of weight times
     * squared residual.
     */
    private Double sumSquaredError;
    /**
     * Stays null unless more than one row was counted in the first pass and the actual mean
     * exists.
     */
    private Double rSquared;

    private WeightedMeanVariance actualStatistics = new WeightedMeanVariance();

    private int actualIndex = -1;
    private int predictedIndex = -1;
    /**
     * Integer rather than int so that null can mark the absence of a weight column in
     * readObservation.
     */
    private Integer caseWeightIndex;

    /**
     * Sum of the weights of rows accepted in the second pass; 0 when no row is accepted.
     */
    private double support;

    /**
     * Must run on a reader before readObservation uses it, and runs once per pass because each
     * pass opens a new reader. A negative index from getColumnIndex means the column is absent and
     * raises IllegalStateException.
     */
    private void bindColumns(DataReader reader) {
        actualIndex = reader.getColumnIndex(actualColumn);
        predictedIndex = reader.getColumnIndex(predictedColumn);

        if (actualIndex < 0) {
            throw new IllegalStateException(String.format("Column [%s] not found.", actualColumn));
        }

        if (predictedIndex < 0) {
            throw new IllegalStateException(String.format("Column [%s] not found.", predictedColumn));
        }

        if (caseWeightColumn != null) {
            caseWeightIndex = reader.getColumnIndex(caseWeightColumn);

            if (caseWeightIndex < 0) {
                throw new IllegalStateException(String.format("Column [%s] not found.", caseWeightColumn));
            }
        }
    }

    /**
     * readerCommand must yield the same rows on both executions, because the mean from the first
     * pass is applied to the rows of the second; caseWeight may be null.
     */
    public static RegressionStatistics create(DataReaderCommand readerCommand, String actual, String predicted, String caseWeight) {
        if (readerCommand == null) {
            throw new NullPointerException("readerCommand");
        }

        if (actual == null) {
            throw new NullPointerException("actual");
        }

        if (predicted == null) {
            throw new NullPointerException("predicted");
        }

        RegressionStatistics result = new RegressionStatistics();

        result.actualColumn = actual;
        result.predictedColumn = predicted;
        result.caseWeightColumn = caseWeight;

        int observations = 0;

        // first calculate the actual statistics (mean, variance)
        DataReader reader = null;

        try {
            reader = readerCommand.executeReader();
            result.bindColumns(reader);

            DoubleTriple testValues = new DoubleTriple();

            while (reader.read()) {
                boolean valid = result.readObservation(reader, testValues);
                if (!valid) {
                    // skip
                    continue;
                }

                result.actualStatistics.add(testValues.first, testValues.third);

                // readObservation accepts only positive weights, so this counts every accepted
                // row.
                if (testValues.third > 0) {
                    // use this value to calculate the r-squared at the next step
                    observations++;
                }
            }
        } finally {
            // Closing in finally releases the reader even when bindColumns or readObservation
            // throws.
            if (reader != null) {
                reader.close();
            }
        }


        // now calculate the residual values
        reader = null;

        try {
            Double baseSquaredError = null;
            reader = readerCommand.executeReader();
            result.bindColumns(reader);

            DoubleTriple testValues = new DoubleTriple();

            while (reader.read()) {
                boolean valid = result.readObservation(reader, testValues);
                if (!valid) {
                    // skip
                    continue;
                }

                // Residual is predicted minus actual, and its sign is lost in both forms; e.g.
                // actual 3, predicted 4 with weight 2 adds 1 to the absolute errors, 1 to the
                // squared errors and 2 to sumSquaredError.
                double residual = testValues.second - testValues.first;

                result.meanAbsoluteError.add(Math.abs(residual), testValues.third);

                residual = residual * residual;

                result.meanSquaredError.add(residual, testValues.third);

                if (result.sumSquaredError != null) {
                    result.sumSquaredError += residual * testValues.third;

                } else {
                    result.sumSquaredError = residual * testValues.third;
                }

                // baseSquaredError accumulates the weighted squared deviation of each actual value
                // from the first-pass mean: the total spread that R squared compares
                // sumSquaredError against.
                if (result.actualStatistics.mean != null) {
                    double difference = testValues.first - result.actualStatistics.mean;
                    difference = difference * difference;

                    if (baseSquaredError != null) {
                        baseSquaredError += difference * testValues.third;

                    } else {
                        baseSquaredError = difference * testValues.third;
                    }
                }

                result.support += testValues.third;
            }

            // mean absolute error and mean squared error are valid (non-null) if support > 0

            result.rSquared = null;

            // Example with unit weights: actual 1, 2, 3 and predicted 1, 2, 4 give mean 2,
            // baseSquaredError 1+0+1 = 2 and sumSquaredError 1, so R squared is 1 - 1/2 = 0.5. A
            // perfect fit is set to 1.0 directly, which also avoids 0/0 when all actual values are
            // equal.
            if (observations > 1 && baseSquaredError != null) {
                if (result.sumSquaredError == 0) {
                    result.rSquared = 1.0;

                } else {
                    result.rSquared = 1.0 - (result.sumSquaredError / baseSquaredError);
                }
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        return result;
    }

    /**
     * Returns true if the observation is valid (non-missing)
     */
    private boolean readObservation(DataReader reader, DoubleTriple observation) {
        // A missing actual value only skips the row, while a missing prediction throws, as the
        // exception message states.
        if (reader.isNull(actualIndex)) {
            return false;
        }

        if (reader.isNull(predictedIndex)) {
            throw new IllegalStateException(String.format("Missing (null) value detected for predicted column [%s].  Predicted columns should not contain missing values.", predictedColumn));
        }

        Object actualValue = reader.getObject(actualIndex);
        Object predictedValue = reader.getObject(predictedIndex);

        if (actualValue instanceof Number) {
            observation.first = ((Number) actualValue).doubleValue();

        } else {
            throw new IllegalStateException(String.format("Could not convert value [%s] to a double.", actualValue));
        }

        if (predictedValue instanceof Number) {
            observation.second = ((Number) predictedValue).doubleValue();

        } else {
            throw new IllegalStateException(String.format("Could not convert value [%s] to a double.", predictedValue));
        }

        // Default weight when no weight column is bound.
        observation.third = 1.0d;

        if (caseWeightIndex != null) {
            Object caseWeightValue = reader.getObject(caseWeightIndex);

            // isNull is not checked for the weight column, so a null weight value fails this
            // Number test and throws rather than being skipped.
            if (caseWeightValue instanceof Number) {
                observation.third = ((Number) caseWeightValue).doubleValue();

            } else {
                throw new IllegalStateException(String.format("Could not convert value [%s] to a double.", caseWeightValue));
            }
        }

        // Zero is tested before the sign check, so a 0/1 weight column discards the rows marked 0,
        // while fractional weights such as 0.5 are kept and scale the row's contribution.
        if (observation.third == 0) {
            //discard this case
            return false;
        }

        if (observation.third < 0) {
            throw new IllegalStateException("Weights cannot be negative.");
        }

        return true;
    }

    public final Double getMeanAbsoluteError() {
        return meanAbsoluteError.mean;
    }

    public final Double getMeanSquaredError() {
        return meanSquaredError.mean;
    }

    public final Double getSumSquaredError() {
        return sumSquaredError;
    }

    /**
     * Square root of the weighted mean squared error; null whenever that mean is null.
     */
    public final Double getRMSE() {
        if (meanSquaredError.mean != null) {
            return Math.sqrt(meanSquaredError.mean);

        } else {
            return null;
        }
    }


    public final Double getMeanActual() {
        return actualStatistics.mean;
    }

    public final Double getVarianceActual() {
        return actualStatistics.variance;
    }

    public final Double getRSquared() {
        return rSquared;
    }


    public final double getSupport() {
        return support;
    }
}
