package com.selreto.data.sampling;

/**
 * Represents the data size type, "cases" or "sequence".
 */
public enum ExpressEdition$DataSizeType {

    CASES,

    SEQUENCE
}
