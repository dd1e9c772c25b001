/*
 * Names one data column to discretize and carries that column's options, which default to a fresh
 * DiscretizationOptions unless supplied through the package-private constructor.
 */
package com.selreto.data.discovery;

public final class DiscretizationColumn {
    /**
     * There is no setter, but the returned object is mutable, so callers change bin count or
     * extremes in place.
     */
    private DiscretizationOptions options = new DiscretizationOptions();

    public final DiscretizationOptions getOptions() {
        return options;
    }

    private String columnName;

    public final String getColumnName() {
        return columnName;
    }

    public final void setColumnName(final String value) {
        this.columnName = value;
    }

    public DiscretizationColumn(final String columnName) {
        this.columnName = columnName;
    }

    DiscretizationColumn(final String columnName, final DiscretizationOptions options) {
        this.columnName = columnName;
        this.options = options;
    }
}
