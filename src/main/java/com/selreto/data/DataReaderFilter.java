package com.selreto.data;

/**
 * A DataReader wrapping filter.
 *
 */
public interface DataReaderFilter {
    
    /**
     * Indicate whether the current record should be included in the data pipeline.
     * @param r The record.
     * @return If the record should be used.
     */
    boolean include(DataRecord r);
}
