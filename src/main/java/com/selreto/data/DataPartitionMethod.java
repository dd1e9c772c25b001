package com.selreto.data;

/**
 * Used to specify whether the DataPartition will filter out, or only include the cases in the partition.
 */
public enum DataPartitionMethod {
    /**
     * Includes cases
     */
    INCLUDE_PARTITION_DATA,
    /**
     * Excludes cases
     */
    EXCLUDE_PARTITION_DATA
}
