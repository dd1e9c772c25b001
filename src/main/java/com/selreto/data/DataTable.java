package com.selreto.data;

/**
 * A simple in-memory table of columns and rows.
 */
public class DataTable {

    /**
     * Creates a new DataTable.
     */
    public DataTable() {

    }

    /**
     * Creates a row that implements the appropriate number of columns.
     *
     * @return The new row.
     */
    public DataRow newRow() {
        return new DataRow(new Object[this.columns.size()]);
    }

    public DataTable copy() {
        return copy(true);
    }

    public DataTable copy(boolean withRows) {
        DataTable dataTable = new DataTable();
        for (DataColumn column : this.columns) {
            dataTable.getColumns().add(column.copy());
        }
        if (withRows) {
            for (DataRow row : this.rows) {
                // rows already belong to this table, so the copy gets its own rows
                dataTable.getRows().add(row.copy());
            }
        }
        return dataTable;
    }

    
    private DataRowCollection rows = new DataRowCollection(this);
    public DataRowCollection getRows() {
        return rows;
    }

    private DataColumnCollection columns = new DataColumnCollection(this);

    /**
     * The columns in this table.
     */
    public DataColumnCollection getColumns() {
        return columns;
    }

    /**
     * Create a reader containing the data in this table
     */
    public DataTableReader createDataReader() {
        return new DataTableReader(this);
    }
}
