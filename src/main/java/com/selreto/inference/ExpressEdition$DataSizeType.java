package com.selreto.inference;

/**
 * Represents the data size type, "cases" or "sequence".
 */
public enum ExpressEdition$DataSizeType {

    CASES,

    SEQUENCE
}
