/*
 * Presents a DataTable through the DataReader cursor: read moves a row index forward, and the
 * getters read cells of the current row by zero-based column index, casting the stored object to
 * the type asked for.
 */
package com.selreto.data;

public final class DataTableReader implements DataReader {

    private DataTable table;
    /**
     * Starts before the first row, so no getter may be called until read has returned true once.
     */
    private int rowIndex = -1;

    public DataTableReader(DataTable table) {
        if (table == null) {
            throw new NullPointerException();
        }
        this.table = table;
    }

    @Override
    public boolean read() {
        // With 3 rows, the first three calls move the index to 0, 1 and 2; the fourth finds 3 >=
        // 3, returns false and leaves the index at 2.
        if ((rowIndex + 1) >= table.getRows().size()) {
            return false;
        }
        rowIndex++;
        return true;
    }

    @Override
    public void close() {            
    }

    /**
     * Exact, case-sensitive match on column names, returning the first matching position; an
     * unknown label throws instead of returning -1.
     */
    public int getColumnIndex(String columnLabel)
    {
        if (columnLabel == null)
        {
            throw new NullPointerException();
        }
        DataColumnCollection columns = this.table.getColumns();
        for (int i=0;i<columns.size();i++)
        {
            if (columnLabel.equals(columns.get(i).getColumnName()))
            {
                return i;
            }
        }
        throw new IllegalArgumentException(String.format("ColumnLabel [%s] not found", columnLabel));
    }

    public String getColumnName(int columnIndex)
    {
        return this.table.getColumns().get(columnIndex).getColumnName();
    }

    public int getColumnCount()
    {
        return this.table.getColumns().size();
    }

    public Class<?> getColumnType(int columnIndex)
    {
        return this.table.getColumns().get(columnIndex).getDataType();
    }

    public boolean isNull(int columnIndex)
    {
        Object value = this.getObject(columnIndex);
        return value == null;
    }

    public String getString(int columnIndex)
    {
        return (String) this.getObject(columnIndex);
    }

    /**
     * This and the numeric getters below cast and unbox, so a null cell throws
     * NullPointerException and a cell of another type throws ClassCastException; call isNull
     * first.
     */
    public boolean getBoolean(int columnIndex)
    {
        return (Boolean) this.getObject(columnIndex);
    }

    public int getInt(int columnIndex)
    {
        return (Integer) this.getObject(columnIndex);
    }

    public float getFloat(int columnIndex)
    {
        return (Float) this.getObject(columnIndex);
    }

    public double getDouble(int columnIndex)
    {
        return (Double) this.getObject(columnIndex);
    }

    public long getLong(int columnIndex)
    {
        return (Long) this.getObject(columnIndex);
    }

    public Object getObject(int columnIndex)
    {
        return this.table.getRows().get(this.rowIndex).get(columnIndex);
    }
}
