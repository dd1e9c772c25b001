/*
 * Presents an iterator of WeightedValue as a two-column DataReader. Column 0 is the value, named
 * valueColumn, and column 1 is the weight, named weightColumn. read advances the iterator and
 * caches the element in current. Every accessor reads from current, so a successful read must come
 * first. Only numeric access is supported: boolean and string getters throw. close does nothing,
 * because the iterator is not owned here.
 */
package com.selreto.data.discovery;

import com.selreto.data.DataReader;

import java.util.Iterator;

final class WeightedValueDataReader implements DataReader {

    private String valueColumn;
    private String weightColumn;
    private WeightedValue current;
    private Iterator<WeightedValue> iterator;

    public WeightedValueDataReader(Iterator<WeightedValue> iterator, String valueColumn, String weightColumn) {
        this.iterator = iterator;
        this.valueColumn = valueColumn;
        this.weightColumn = weightColumn;
    }

    @Override
    public final int getColumnCount() {
        return 2;
    }

    @Override
    public final void close() {

    }

    @Override
    public final boolean getBoolean(int columnIndex) {
        throw new IllegalStateException();
    }

    @Override
    public final double getDouble(int columnIndex) {

        // A null value cannot unbox, so callers should check isNull on column 0 first.
        if (columnIndex == 0) {
            return current.getValue();
        } else if (columnIndex == 1) {
            return current.getWeight();
        } else {
            throw new IllegalStateException();
        }
    }

    @Override
    public final Class<?> getColumnType(int columnIndex) {
        // Every column reports double, whatever the index.
        return double.class;
    }

    @Override
    public final float getFloat(int columnIndex) {
        return (float)getDouble(columnIndex);
    }

    @Override
    public final int getInt(int columnIndex) {
        // The narrowing cast truncates toward zero, so a value of 2.9 gives 2.
        return (int)getDouble(columnIndex);
    }

    @Override
    public final long getLong(int columnIndex) {
        return (long)getDouble(columnIndex);
    }

    @Override
    public final String getColumnName(int columnIndex) {
        if (columnIndex == 0) {
            return valueColumn;
        } else if (columnIndex == 1) {
            return weightColumn;
        } else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public final int getColumnIndex(final String columnName) {
        // The comparison is null-safe. The value column is tested first, so if both names are
        // equal, index 0 wins.
        if (columnName == null ? valueColumn == null : columnName.equals(valueColumn)) {
            return 0;
        } else if (columnName == null ? weightColumn == null : columnName.equals(weightColumn)) {
            return 1;
        } else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public final String getString(int columnIndex) {
        throw new IllegalStateException();
    }

    @Override
    public final Object getObject(int columnIndex) {

        if (columnIndex == 0) {
            // Returns the boxed value, which may be null, unlike getDouble.
            return current.getValue();
        }
        // Column 1 yields the boxed weight. Any other index throws inside getDouble.
        return this.getDouble(columnIndex);

    }

    @Override
    public final boolean isNull(int columnIndex) {
        // The weight column is never null. Every other index is judged by the value.
        if (columnIndex == 1) {
            return false;
        }
        if (current.getValue() != null) {
            return false;
        }
        return true;
    }

    @Override
    public final boolean read() {
        boolean result;
        // current is replaced only on success, so after the end it still holds the last row.
        if ((result = iterator.hasNext())) {
            current = iterator.next();
        }
        return result;
    }
}
