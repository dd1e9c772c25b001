package com.selreto;

/**
 * Defines an expressions return type.
 */
public enum ExpressionReturnType {
    DOUBLE,
    INT,
    BOOL,
    STRING,
}
