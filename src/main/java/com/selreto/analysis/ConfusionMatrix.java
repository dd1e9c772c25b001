/*
 * Builds a weighted confusion matrix in one pass over a data reader, then answers cell queries
 * from it. create reads the actual, predicted and optional weight columns of each row and skips
 * rows whose actual value is null. Each kept row adds its weight to the total, to the correct
 * count when both values compare equal, and to two nested maps keyed actual-to-predicted and
 * predicted-to-actual. getCell derives a cell's size, joint probability and row and column
 * conditional probabilities from those maps. getSortedUniqueValues lists every value seen in
 * either column.
 */
package com.selreto.analysis;

import com.selreto.data.DataReader;
import com.selreto.data.DataReaderCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A confusion matrix.
 * More than 2 possible values are supported for the actual and predicted values.
 * Rows represent actual values, and columns represent predicted values.
 */
public final class ConfusionMatrix {
    /**
     * Instances are built only by create, which fills every field.
     */
    private ConfusionMatrix() {
    }

    private String actualColumn;

    private String predictedColumn;

    private String caseWeightColumn;

    private int actualIndex = -1;

    private int predictedIndex = -1;

    /**
     * Stays null when no case weight column is given, which keeps every row's weight at 1.
     */
    private Integer caseWeightIndex;

    /**
     * Confusion matrix from data reader associated with readerCommand.
     * Values are compared via the java.lang.Comparable interface.
     * @param readerCommand The data reader command, which is used to execute the DataReader that describes the actual counts.
     *                                               The DataReader must contain the specified actual and predicted columns.
     * @param actual The actual column name. Rows with a missing/null actual value are skipped.
     * @param predicted The predicted column name. It is invalid if the predicted column has missing/null values where the actual value is present.
     * @param caseWeight Case weight column. Specify the case weight column, or <code>null</code>.
     *
     * @return the confusion matrix.
     */
    public static ConfusionMatrix create(DataReaderCommand readerCommand, String actual, String predicted, String caseWeight) {

        ConfusionMatrix matrix = new ConfusionMatrix();

        if (readerCommand == null)
            throw new NullPointerException("readerCommand");

        if (InformationMeasures.isNullOrEmpty(actual))
            throw new IllegalArgumentException("actual cannot be null or empty");

        if (InformationMeasures.isNullOrEmpty(predicted))
            throw new NullPointerException("predicted cannot be null or empty");

        // Stays null until executeReader returns, so the finally block closes only a reader that
        // was actually opened.
        DataReader reader = null;

        try {
            reader = readerCommand.executeReader();

            matrix.actualColumn = actual;
            matrix.predictedColumn = predicted;
            matrix.caseWeightColumn = caseWeight;

            matrix.actualIndex = reader.getColumnIndex(matrix.actualColumn);
            matrix.predictedIndex = reader.getColumnIndex(matrix.predictedColumn);

            // A negative index from getColumnIndex is treated as a missing column.
            if (matrix.actualIndex < 0) {
                throw new IllegalStateException(String.format("Column [%s] not found.", matrix.actualColumn));
            }

            if (matrix.predictedIndex < 0) {
                throw new IllegalStateException(String.format("Column [%s] not found.", matrix.predictedColumn));
            }

            if (matrix.caseWeightColumn != null) {
                matrix.caseWeightIndex = reader.getColumnIndex(matrix.caseWeightColumn);
                if (matrix.caseWeightIndex < 0) {
                    throw new IllegalStateException(String.format("Column [%s] not found.", matrix.caseWeightColumn));
                }
            }

            while(reader.read()) {
                // Rows with no actual value are skipped entirely and add nothing to any total.
                if (reader.isNull(matrix.actualIndex))
                    continue;

                if (reader.isNull(matrix.predictedIndex))
                    throw new IllegalStateException(String.format("Missing (null) value detected for predicted column [%s].  Predicted columns should not contain missing values.", matrix.predictedColumn));

                Object actualObj;
                Comparable actualComparable;

                // Both values must implement Comparable, because correctness and sorting both use
                // compareTo.
                if ((actualComparable = ((actualObj = reader.getObject(matrix.actualIndex)) instanceof Comparable ? (Comparable)actualObj : null)) == null)
                    throw new IllegalStateException(String.format("Actual value [%s] could not be compared.", actualObj));

                Object predictedObj;
                Comparable predictedComparable;

                if ((predictedComparable = ((predictedObj = reader.getObject(matrix.predictedIndex)) instanceof Comparable ? (Comparable)predictedObj : null)) == null)
                    throw new IllegalStateException(String.format("Predicted value [%s] could not be compared.", predictedObj));

                double weight = 1.0;

                if (matrix.caseWeightIndex != null) {
                    Object caseWeightObj;
                    // Any Number is accepted as a weight; a non-numeric or null weight value
                    // throws.
                    if ((caseWeightObj = reader.getObject(matrix.caseWeightIndex)) instanceof Number) {
                        weight = ((Number)caseWeightObj).doubleValue();
                    }
                    else {
                        throw new IllegalStateException(String.format("Could not convert value [%s] to double.", caseWeightObj));
                    }
                }

                matrix.totalCount += weight;

                // Values from both columns go into one TreeMap, so they must be comparable with
                // each other; mixing, for example, String and Integer values makes the TreeMap
                // throw ClassCastException.
                matrix.uniqueValues.put(actualComparable, true);
                matrix.uniqueValues.put(predictedComparable, true);

                // Equality here is decided by compareTo, not by equals.
                if (actualComparable.compareTo(predictedComparable) == 0)
                    matrix.correctCount += weight;

                // Example with weighted rows (A, A, 1), (A, B, 2) and (B, B, 1):
                // actual-to-predicted becomes {A: {A: 1, B: 2}, B: {B: 1}}, predicted-to-actual
                // becomes {A: {A: 1}, B: {A: 2, B: 1}}, the total is 4 and the correct count is 2.
                Map<Comparable, Double> a2p = matrix.actualToPredictedCounts.get(actualComparable);

                if (a2p == null) {
                    a2p = new HashMap<Comparable, Double>();
                    matrix.actualToPredictedCounts.put(actualComparable, a2p);
                }

                Double a2pCaseWeight;

                if ((a2pCaseWeight = a2p.get(predictedComparable)) != null)
                    a2p.put(predictedComparable, a2pCaseWeight + weight);
                else
                    a2p.put(predictedComparable, weight);

                // The mirror map gives getCell its column sums without scanning every row of
                // actualToPredictedCounts.
                Map<Comparable, Double> p2a = matrix.predictedToActualCounts.get(predictedComparable);

                if (p2a == null) {
                    p2a = new HashMap<Comparable, Double>();
                    matrix.predictedToActualCounts.put(predictedComparable, p2a);
                }

                Double p2aCaseWeight;

                if ((p2aCaseWeight = p2a.get(actualComparable)) != null)
                    p2a.put(actualComparable, p2aCaseWeight + weight);
                else
                    p2a.put(actualComparable, weight);

            }

        } finally {
            if (reader != null)
                reader.close();
        }

        return matrix;
    }

    /**
     * The nested maps are HashMaps, so getCell looks keys up by equals and hashCode; an Integer
     * key is not found with a Long argument of the same value.
     */
    private Map<Comparable, Map<Comparable, Double>> actualToPredictedCounts = new HashMap<Comparable, Map<Comparable, Double>>();

    private Map<Comparable, Map<Comparable, Double>> predictedToActualCounts = new HashMap<Comparable, Map<Comparable, Double>>();

    /**
     * Only the keys are used, and the TreeMap keeps them in natural order.
     */
    private TreeMap<Comparable, Boolean> uniqueValues = new TreeMap<Comparable, Boolean>();

    private double correctCount = 0;
    /**
     * Correct count.
     */
    public double getCorrectCount() {
        return correctCount;
    }

    private double totalCount = 0;
    /**
     * Total count.
     */
    public double getTotalCount() {
        return totalCount;
    }

    /**
     * Accuracy.
     */
    public double getAccuracy() {
        // A zero total happens when the reader was empty, when every row had a null actual value,
        // or when the weights summed to zero.
        if (totalCount == 0)
            throw new IllegalStateException("Zero comparable records have been detected.");
        // With the example totals, 2 / 4 gives 0.5.
        return correctCount / totalCount;
    }

    /**
     * Get a cell with actual and predicted value
     * @param actualValue Actual value
     * @param predictedValue Predicted value
     * @return confusion matrix cell at region (<code>actualValue</code>, <code>predictedValue</code>)
     */
    public ConfusionMatrixCell getCell(Comparable actualValue, Comparable predictedValue) {
        if (actualValue == null)
            throw new NullPointerException("actualValue");

        if (predictedValue == null)
            throw new NullPointerException("predictedValue");

        // These defaults describe a pair that was never seen: size and probability 0, and both
        // conditionals null.
        ConfusionMatrixCell cell = new ConfusionMatrixCell();
        cell.setSize(0);
        cell.setProbability(0);
        cell.setProbabilityGivenActual(null);
        cell.setProbabilityGivenPredicted(null);

        Map<Comparable, Double> a2p = actualToPredictedCounts.get(actualValue);
        if (a2p != null) {
            // The row sum is the total weight for this actual value; a zero sum leaves the
            // conditional null.
            double sum = 0;
            for(Double d: a2p.values()) {
                sum += d;
            }
            if (sum != 0) {
                Double value;
                // In the example, getCell(A, B) gives size 2, probability 2 / 4 = 0.5, and 2 / 3
                // given actual A. getCell(B, A) finds row B but no entry for A, so its value given
                // actual is 0.0.
                if ((value = a2p.get(predictedValue)) != null) {
                    cell.setSize(value);
                    cell.setProbability(value / totalCount);
                    cell.setProbabilityGivenActual(value / sum);
                }
                else {
                    cell.setProbabilityGivenActual(0.0);
                }
            }
        }

        Map<Comparable, Double> p2a = predictedToActualCounts.get(predictedValue);
        if (p2a != null) {
            double sum = 0;
            for(Double d: p2a.values()) {
                sum += d;
            }
            if (sum != 0) {
                Double value;
                if ((value = p2a.get(actualValue)) != null) {
                    // Both maps are updated together for every row, so the same pair must carry
                    // the same weight in each.
                    if (cell.size() != value) {
                        throw new IllegalStateException();
                    }
                    // For getCell(A, B), column B sums to 3, so the value given predicted is 2 /
                    // 3.
                    cell.setProbabilityGivenPredicted(value / sum);
                }
                else {
                    cell.setProbabilityGivenPredicted(0.0);
                }
            }
        }

        return cell;
    }

    /**
     * The sorted unique actual and predicted values.
     */
    public List<Comparable> getSortedUniqueValues() {
        // A new list is built on each call, in ascending natural order, and it includes values
        // that were only ever seen as predictions.
        return new ArrayList<Comparable>(uniqueValues.keySet());
    }
}
