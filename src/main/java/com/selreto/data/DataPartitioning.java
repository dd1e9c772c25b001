package com.selreto.data;

/**
 *  Describes how to partition cases in the Partition columns.
 */
public final class DataPartitioning {
    
    
    /**
     * Create a data partitioning.
     * @param partitionNumber The integer partition number (counting from zero).
     * @param method Include or exclude the partition identified by the partition number.
     * @param partitionCount The total number of partitions in the data.
     */
    public DataPartitioning(int partitionNumber, DataPartitionMethod method, int partitionCount) {
        this.partitionNumber = partitionNumber;
        this.method = method;
        this.partitionCount = partitionCount;
    }
    
    private int partitionNumber;
    private int partitionCount;
    private DataPartitionMethod method;

    /**
     * The integer partition number (counting from zero).
     * Rows with this partition value will be included or excluded as determined by the PartitionMethod.
     */
    public final int getPartitionNumber() {
            return partitionNumber;
        }

    /**
     * The number of partitions contained in the data.
     */
    public final int getPartitionCount() {
        return partitionCount;
    }

    /**
     * The partition method.
     */
    public final DataPartitionMethod getMethod() {
        return method;
    }
}
