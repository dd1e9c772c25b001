package com.selreto.data;

/**
 * The definition of a column in a DataTable.
 */
public final class DataColumn {

    private DataColumn() {

    }

    /**
     * Create a data column with a specific name and data type.
     * @param columnName The column name.
     * @param dataType The column data type. This must be one of the supported data types in the data provider's library.
     */
    public DataColumn(String columnName, Class dataType) {
        this.columnName = columnName;
        this.dataType = dataType;
    }

    private String columnName;
    private Class dataType;

    /**
     * The DataTable containing this column if any.
     */
    private DataTable table;

    /**
     * The DataTable containing this column if any.
     */
    public final DataTable getTable() {
        return table;
    }

    final void setTable(DataTable value) {
        table = value;
    }

    public final DataColumn copy() {
        DataColumn copy = new DataColumn();
        copy.columnName = this.columnName;
        copy.dataType = this.dataType;
        return copy;
    }
    
    /**
     * The data type of this column.
     */
    public final Class getDataType() {
        return dataType;
    }

    /**
     * The name of this column.
     */
    public final String getColumnName() {
        return columnName;
    }


}
