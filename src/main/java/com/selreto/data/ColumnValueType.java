package com.selreto.data;

/**
 * The type of value contained in a column
 */
public enum ColumnValueType {
    VALUE,
    /**
     * The column value is by variable state index.
     */
    INDEX,
    /**
     * The column value is by variable state name
     */
    NAME,
    
}
