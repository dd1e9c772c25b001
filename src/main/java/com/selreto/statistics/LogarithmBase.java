package com.selreto.statistics;

/**
 * Specifies which logarithm to use for entropy calculations.
 */
public enum LogarithmBase {
    /**
     * The natural logarithm, who's units are 'nats'.
     */
    NATURAL,
    /**
     * The base 2 logarithm, who's units are 'bits'.
     */
    TWO
}
