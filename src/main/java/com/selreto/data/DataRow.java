package com.selreto.data;

/**
 * A row in a DataTable.
 */
public final class DataRow {

    public final DataRow copy() {   
        if (values != null) {
            Object[] newItems = new Object[values.length];
            for (int i = 0; i < values.length; i++) {
                newItems[i] = values[i];
            }
            return new DataRow(newItems);
        } else {
            return new DataRow(null);
        }
    }

    final int getItemCount() {
        return values.length;
    }

    private DataTable table;
    
    /**
     * The DataTable containing this row if any.
     */
    public final DataTable getTable() {
        return table;
    }
    
    final void setTable(DataTable value) {
        table = value;
    }

    /**
     * Create a DataRow.
     *
     * @param items An array of data objects to contain in the row.
     */
    public DataRow(Object[] items) {
        if (items == null) {
            throw new NullPointerException("items");
        }
        this.values = new Object[items.length];
        for (int i = 0; i < items.length; i++) {
            this.values[i] = items[i];
        }
    }

    private Object[] values;
    
    /**
     * Gets/sets a value in the row at the given index.
     * @param index The column index.
     * @return The value.
     */
    public final Object get(int index) {
        return values[index];
    }
    
    public final void set(int index, Object value) {
        values[index] = value;
    }
}
