package com.selreto.inference;

/**
 * Specifies how evidence should be treated.
 */
public enum EvidenceType
{
    /**
     * No evidence provided.
     */
    NONE,

    /**
     * Matches a single row in the underlying table as an intervention.
     */
    HARD,

    /**
     * Provides a vector of weights on each row as intervention.
     */
    SOFT,

    /**
     * Matches a single row in the underlying table as an intervention, but across a time series according to a function.
     */
    TEMPORAL;
}
