/*
 * Wraps another reader and drives a ProgressTracker as rows go by. Each successful read takes the
 * row's weight, adds it to the tracker and asks the tracker to report to the options' data
 * progress. The final read that finds no row also triggers a report. All other members pass
 * straight through to the wrapped reader. The weight column index is resolved once, in the
 * constructor.
 */
package com.selreto.data.discovery;

import com.selreto.data.DataReader;

/** @exclude */
final class WeightingDataReader implements DataReader {

    private DataReader reader;
    private VariableGeneratorOptions options;
    private ProgressTracker helper;
    private Integer weightColumnIndex;

    public WeightingDataReader(DataReader wrapped, ProgressTracker helper, VariableGeneratorOptions options) {

        this.weightColumnIndex = null;

        if (wrapped == null) {
            throw new NullPointerException("wrapped");
        }
        if (helper == null) {
            throw new NullPointerException("helper");
        }
        if (options == null) {
            throw new NullPointerException("options");
        }
        reader = wrapped;
        this.helper = helper;
        this.options = options;

        // Looking the index up here makes an unknown weight column fail before any row is read.
        if ((options.getWeightColumn() != null)) {
            weightColumnIndex  = reader.getColumnIndex(options.getWeightColumn());
        }
    }

    @Override
    public final int getColumnCount() {
        return reader.getColumnCount();
    }

    @Override
    public final boolean read() {

        boolean b = reader.read();

        // At the end of the data there is no current row, so no weight is read. Passing false lets
        // the tracker issue its final report.
        if (!b) {
            helper.report(b, options.getDataProgress());
            return b;
        }

        double weight;

        weight = Clustering.Cluster.readWeight(weightColumnIndex, reader);

        // The row is added before reporting so the count includes it. With the tracker's interval
        // of 1000, the 1000th row triggers a report.
        helper.add(weight);

        helper.report(b, options.getDataProgress());

        return b;

    }

    @Override
    public final void close() {
        // Closing this wrapper closes the wrapped reader.
        reader.close();
    }

    @Override
    public final String getColumnName(int columnIndex) {
        return reader.getColumnName(columnIndex);
    }

    @Override
    public final Class<?> getColumnType(int columnIndex) {
        return reader.getColumnType(columnIndex);
    }

    @Override
    public final Object getObject(int columnIndex) {
        return reader.getObject(columnIndex);
    }

    @Override
    public final int getColumnIndex(String columnName) {
        return reader.getColumnIndex(columnName);
    }

    @Override
    public final boolean getBoolean(int columnIndex) {
        return reader.getBoolean(columnIndex);
    }

    @Override
    public final int getInt(int columnIndex) {
        return reader.getInt(columnIndex);
    }

    @Override
    public final long getLong(int columnIndex) {
        return reader.getLong(columnIndex);
    }

    @Override
    public final float getFloat(int columnIndex) {
        return reader.getFloat(columnIndex);
    }

    @Override
    public final double getDouble(int columnIndex) {
        return reader.getDouble(columnIndex);
    }

    @Override
    public final String getString(int columnIndex) {
        return reader.getString(columnIndex);
    }

    @Override
    public final boolean isNull(int columnIndex) {
        return reader.isNull(columnIndex);
    }
}
