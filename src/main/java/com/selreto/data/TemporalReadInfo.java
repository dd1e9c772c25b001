/*
 * Immutable snapshot of one temporal row: its record, its raw time value and, when time values are
 * indexes, the same value as an integer index.
 */
package com.selreto.data;

/**
 * Represents information about the current data record after being read from a data source.
 */
public final class TemporalReadInfo
{
    public TemporalReadInfo(Integer timeIndex, Object timeValue, DataRecord record)
    {
        this.timeIndex = timeIndex;
        this.timeValue = timeValue;
        this.record = record;
    }

    private DataRecord record;
    private Object timeValue;
    /**
     * Boxed so that null can mark a time value that is not an index.
     */
    private Integer timeIndex;

    /**
     * A record that provides values from the current row of data.
     */
    public final DataRecord getRecord()
    {
        return record;
    }

    /**
    /// Time index.  This value is non-null when time values are indexes (used as an array lookup).
   */
    public
    final Integer getTimeIndex()
    {
        return timeIndex;
    }

    /**
     * Time value.  This value is always non-null. When time values are indexes, this value equals time index.
     */
    public final Object getTimeValue()
    {
        return timeValue;
    }
}
