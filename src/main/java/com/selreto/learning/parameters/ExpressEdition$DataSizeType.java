package com.selreto.learning.parameters;

/**
 * Represents the data size type, "cases" or "sequence".
 */
public enum ExpressEdition$DataSizeType {

    CASES,

    SEQUENCE
}
