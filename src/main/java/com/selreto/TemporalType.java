package com.selreto;

/**
 * Represents a temporal type, that is a variables relationship to other times slices.
 */
public enum TemporalType {

    /**
     * There are no outgoing temporal links.
     */
    CONTEMPORAL,
    /**
     * There are outgoing temporal links.
     */
    TEMPORAL,
    /**
     * There are no incoming temporal links.
     */
    INITIAL,
    /**
     * There are no outgoing temporal links.
     */
    TERMINAL

}
