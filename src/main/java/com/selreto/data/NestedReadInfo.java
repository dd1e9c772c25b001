/*
 * Immutable wrapper around one data record; the record is stored as passed, without a null check,
 * and is only read back.
 */
package com.selreto.data;

/**
 * Represents information about the current data record after being read from a data source.
 */
public final class NestedReadInfo
{
/**
 /// Constructor.
   */
    /// <param name="record">Data reader record.</param>
    public NestedReadInfo(DataRecord record)
    {
        this.record = record;
    }

    /**
    /// A record that provides values from the current row of data.
   */
private
    DataRecord record;
    public final DataRecord getRecord()
    {
        return record;
    }

}
