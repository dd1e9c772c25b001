/*
 * Makes one weighted pass over a data reader and records, for each listed column, how much weight
 * fell on missing, positive-infinite, negative-infinite and finite values, plus the min and max of
 * the finite values. computeStatistics creates one stats object per column, looks up every column
 * index by name once, then reads each row's weight and puts each column's value into exactly one
 * of the four accumulators. Rows with zero weight are skipped. After the pass, any column without
 * a finite value is rejected. The reader is closed on every exit path.
 */
package com.selreto.data.discovery;

import com.selreto.data.DataReader;
import com.selreto.data.DataReaderCommand;

import java.util.List;
import java.util.concurrent.CancellationException;

final class DiscretizationColumnStats {

    /**
     * Stays null until the first finite value in a row of nonzero weight. After that it is set
     * together with max.
     */
    private Double min;
    private Double max;
    private WeightAccumulator negativeInfinity;
    private WeightAccumulator positiveInfinity;
    private WeightAccumulator finite;
    private WeightAccumulator missing;

    /**
     * Each row is read once, and index i of the result matches columns.get(i). The method throws
     * on cancellation, on negative weights, on NaN, and when a column has no finite weighted
     * value.
     */
    static DiscretizationColumnStats[] computeStatistics(DataReaderCommand command, List<DiscretizationColumn> columns, DiscretizationAlgoOptions options) {

        DiscretizationColumnStats[] statistics;

        statistics = new DiscretizationColumnStats[columns.size()];

        for (int i = 0; i < columns.size(); i++) {
            statistics[i] = new DiscretizationColumnStats();
        }

        DataReader reader = null;
        try {

            reader = command.executeReader();

            // Null when no weight column is configured. It is passed to readWeight either way.
            Integer weightColumnIndex = null;

            if (options.getWeightColumn() != null) {
                weightColumnIndex = reader.getColumnIndex(options.getWeightColumn());
            }

            int[] columnIndices;

            columnIndices = new int[columns.size()];
            // Names are resolved to indices once here, so the row loop does no name lookups.
            for (int i = 0; i < columnIndices.length; i++) {
                String name = columns.get(i).getColumnName();
                columnIndices[i] = reader.getColumnIndex(name);
            }

            while (reader.read()) {

                // Checked before each row. The exception discards all statistics gathered so far.
                if (options.getCancellation().getCancel()) {
                    throw new CancellationException();
                }

                double weight;


                weight = Clustering.Cluster.readWeight(weightColumnIndex, reader);


                for (int i = 0; i < statistics.length; i++) {
                    int columnIndex = columnIndices[i];
					Double value = null;
                    if (!reader.isNull(columnIndex)) {
						Object o = reader.getObject(columnIndex);
                        value = Clustering.Cluster.toDouble(o);
                    }

                    DiscretizationColumnStats stats = statistics[i];

                    // A zero-weight row adds nothing, not even to missing. The negative-weight
                    // check is only reached for nonzero weights.
                    if (weight != 0) {

                        if (weight < 0) {
                            throw new IllegalArgumentException("Negative weighted values not allowed");
                        }

                        if (value == null) {
                            stats.missing.add(weight);
                        } else if (Double.isNaN(value.doubleValue())) {
                            throw new IllegalStateException("NaN detected.");
                        } else if (Double.POSITIVE_INFINITY == value.doubleValue()) {
                            stats.positiveInfinity.add(weight);
                        } else if (Double.NEGATIVE_INFINITY == value.doubleValue()) {
                            stats.negativeInfinity.add(weight);
                        } else {
                            stats.finite.add(weight);
                            // For finite values 3, -1 and 5, min goes 3, -1, -1 and max goes 3, 3,
                            // 5.
                            if (stats.min != null) {
                                stats.min = Math.min(stats.min, value);
                            } else {
                                stats.min = value;
                            }
                            if (stats.max != null) {
                                stats.max = Math.max(stats.max, value);
                            } else {
                                stats.max = value;
                            }
                        }
                    }
                }

            }

            for (int i = 0; i < columns.size(); i++) {
                DiscretizationColumnStats s = statistics[i];
                String name = columns.get(i).getColumnName();

                // Min and max are only ever set together, so null means no finite weighted value.
                // The inner test separates columns with only missing values, or no values, from
                // columns that had infinite values.
                if (s.max == null || s.min == null) {
                    if (s.negativeInfinity.getCount() == 0 && s.positiveInfinity.getCount() == 0) {
						throw new IllegalStateException(String.format("No data values detected for data column [%s] or all have zero weight", name));
                    }
					throw new UnsupportedOperationException(String.format("Only infinite data values detected for data column [%s] or all have zero weight", name));
                }
            }

        } finally {
            // The reader is null if executeReader itself threw, so there is nothing to close.
            if (reader != null) {
                reader.close();
            }
        }

        return statistics;

    }


    /**
     * The accumulators are created up front so that every add in computeStatistics has a target.
     */
    DiscretizationColumnStats() {
        this.negativeInfinity = new WeightAccumulator();
        this.positiveInfinity = new WeightAccumulator();
        this.finite = new WeightAccumulator();
        this.missing = new WeightAccumulator();
    }


    public final Double getMin() {
        return min;
    }

    public final Double getMax() {
        return max;
    }

    public final WeightAccumulator getFinite() {
        return finite;
    }

}
