/*
 * Wraps a DataReader so that read skips rows the filter rejects. Every metadata and value call is
 * passed straight to the inner reader, for its current row.
 */
package com.selreto.data;

/**
 * A DataReader wrapping filter.
 */
public final class DataReaderFiltered implements DataReader {

    /**
     * Create a filtered DataReader.
     * @param inner The inner DataReader to wrap.
     * @param filter The filter.
     */
    public DataReaderFiltered(DataReader inner, DataReaderFilter filter) {
        // Both arguments are required; nulls fail here rather than on the first read.
        if (inner == null) {
            throw new NullPointerException("inner");
        }
        if (filter == null) {
            throw new NullPointerException("filter");
        }
        this.inner = inner;
        this.filter = filter;
    }

    private DataReader inner;
    private DataReaderFilter filter;

    /**
     * Keeps advancing until the filter accepts a row or the inner reader ends. The filter receives
     * this wrapper, which delegates to inner, so it sees the row just read. Example: with inner
     * rows A, B, C and only C accepted, one call reads three times and returns true positioned on
     * C; a further call returns false.
     */
    @Override
    public final boolean read() {
        boolean result = inner.read();
        while (result && !filter.include(this)) {
            result = inner.read();
        }
        return result;
    }

    /**
     * Closing the wrapper closes the wrapped reader.
     */
    @Override
    public final void close() {
        inner.close();
    }

    @Override
    public final int getColumnIndex(String columnName) {
        return inner.getColumnIndex(columnName);
    }

    @Override
    public final String getColumnName(int columnIndex) {
        return inner.getColumnName(columnIndex);
    }

    @Override
    public final Class<?> getColumnType(int columnIndex) {
        return inner.getColumnType(columnIndex);
    }

    @Override
    public final int getColumnCount() {
        return inner.getColumnCount();
    }

    @Override
    public final boolean isNull(int columnIndex) {
        return inner.isNull(columnIndex);
    }

    @Override
    public final Object getObject(int i) {
        return inner.getObject(i);
    }

    @Override
    public final String getString(int index) {
        return inner.getString(index);
    }

    @Override
    public final boolean getBoolean(int index) {
        return inner.getBoolean(index);
    }

    @Override
    public final int getInt(int index) {
        return inner.getInt(index);
    }

    @Override
    public final long getLong(int index) {
        return inner.getLong(index);
    }

    @Override
    public final double getDouble(int index) {
        return inner.getDouble(index);
    }

    @Override
    public final float getFloat(int index) {
        return inner.getFloat(index);
    }
}
