package com.selreto.data;

/**
 * A record containing metadata and data.
 *
 */
public interface DataRecord {

    /**
     * Gets the index of the column for a given column name.
     * @param columnName The name of the column.
     * @return The column index.
     */
    int getColumnIndex(String columnName);

    /**
     * Gets the name of the column for a given column index.
     * @param columnIndex The index of the column.
     * @return The column name.
     */
    String getColumnName(int columnIndex);

    /**
     * Gets the data type of the column for a given column index.
     * @param columnIndex The index of the column.
     * @return The data type of this column or null.
     */
    Class<?> getColumnType(int columnIndex);

    /**
     * The number of columns in the record.
     */
    int getColumnCount();

    
    /**
     * Gets a value indicating whether the column is null.
     * @param columnIndex The index of the column.
     * @return If the column is null.
     */
    boolean isNull(final int columnIndex);

    /**
     * Gets the {@link Object} in the specified column.
     * @param columnIndex The index of the column.
     * @return The data value.
     */
    Object getObject(int columnIndex);

    /**
     * Gets the {@link String} in the specified column.
     * @param columnIndex The index of the column.
     * @return The data value.
     */
    String getString(final int columnIndex);

    /**
     * Gets the boolean in the specified column.
     * @param columnIndex The index of the column.
     * @return The data value.
     */
    boolean getBoolean(int columnIndex);

    /**
     * Gets the int in the specified column.
     * @param columnIndex The index of the column.
     * @return The data value.
     */
    int getInt(int columnIndex);

    /**
     * Gets the long in the specified column.
     * @param columnIndex The index of the column.
     * @return The data value.
     */
    long getLong(int columnIndex);

    /**
     * Gets the double in the specified column.
     * @param columnIndex The index of the column.
     * @return The data value.
     */
    double getDouble(int columnIndex);

    /**
     * Gets the float in the specified column.
     * @param columnIndex The index of the column.
     * @return The data value.
     */
    float getFloat(int columnIndex);
    
}
