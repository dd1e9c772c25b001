/*
 * Immutable snapshot of one row read from a source: its case ID, its case weight and the record
 * itself, all stored without checks.
 */
package com.selreto.data;

/**
 * Represents information about the current data record after being read from a data source.
 */
public final class ReadInfo
{
    public ReadInfo(Object caseId, DataRecord record)
    {
        this.caseId = caseId;
        // A case read without a weight counts once, the same as passing 1 to the three-argument
        // constructor.
        this.weight = 1;
        this.record = record;
    }

    public ReadInfo(Object caseId, double weight, DataRecord record)
    {
        this.caseId = caseId;
        this.weight = weight;
        this.record = record;
    }

    private Object caseId;
    private DataRecord record;
    private double weight;

    /**
     * The case ID of the current case within the data source.
     */
    public final Object getCaseId()
    {
        return caseId;
    }

    /**
     * A record that provides values from the current row of data.
     */
    public final DataRecord getRecord()
    {
        return record;
    }

    /**
     * The weight of the current case.
     */
    public final double getWeight()
    {
        return weight;
    }

}
