package com.selreto.data;

/**
 * Used to specify the type of a time column in a data source when performing temporal inference.
 */
public enum TimeValueType
{
    /**
     * Indicates the time column in a data source contains positive integers which are interpreted as a time index.
     */
    INDEX,

    /**
     * Indicates the time column in a data source contains a time value.
     */
    VALUE
}
