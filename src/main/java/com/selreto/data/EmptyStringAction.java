package com.selreto.data;

/**
 * Specifies the action to take when reading an empty string.
 */
public enum EmptyStringAction
{
    /**
     * An exception will be thrown.
     */
    THROW_EXCEPTION,

    /**
     * The data column will be interpreted as a missing value.
     */
    MISSING_VALUE
}
