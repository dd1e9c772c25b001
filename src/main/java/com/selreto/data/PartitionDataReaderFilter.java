/*
 * Splits data records into numbered partitions by the integer in a chosen column, so a caller can
 * keep only one partition or everything except it. The constructor validates its arguments once.
 * For each record, include reads the column, converts the value to an integer and compares its
 * remainder against the partition number.
 */
package com.selreto.data;

/**
 * Provides methods to filter and partition data records.
 */
public final class PartitionDataReaderFilter implements DataReaderFilter
{
    public PartitionDataReaderFilter(DataPartitioning dataPartitioning, int partitionCount, String partitionColumn)
    {

        if (dataPartitioning == null)
        {
            throw new NullPointerException("dataPartitioning");
        }
        // Fewer than two partitions would leave nothing to separate, so two is the smallest
        // accepted count.
        if (partitionCount < 2)
        {
            throw new IllegalArgumentException("partitionCount cannot be less than 2");
        }
        if (ReadCounter.isNullOrEmpty(partitionColumn))
        {
            throw new IllegalArgumentException("partition column cannot be null or empty");
        }

        this.dataPartitioning = dataPartitioning;
        this.partitionCount = partitionCount;
        this.partitionColumn = partitionColumn;
    }

    private DataPartitioning dataPartitioning;
    private int partitionCount;
    private String partitionColumn;

    /**
     * Returns true if this data record should be included in further processing.
     * @param dataRecord Data record to be filtered.
     * @return Returns true if data record should be included.
     */
    @Override
    public final boolean include(DataRecord dataRecord)
    {
        // The column index is looked up by name on every record rather than cached.
        int columnIndex = dataRecord.getColumnIndex(partitionColumn);
        Object value = dataRecord.getObject(columnIndex);
        if (value == null)
        {
            throw new IllegalStateException(String.format("Partition column [%s] cannot contain missing (null) data", partitionColumn));
        }

        Integer intValue;
        try
        {
            // The value is parsed from its string form, so Integer 7 and String "7" both give 7,
            // while a Double 7.0 prints as "7.0" and fails to parse.
            intValue = Integer.valueOf(value.toString());
        }
        catch (Exception ex)
        {
            throw new IllegalArgumentException("Failed to convert partition column value [" + value + "] to an integer.  Please ensure that data in the partition column can be converted to an integer (e.g. 10, 55, 100, ...)" , ex);
        }

        // For example, value 23 with 5 partitions gives 23 % 5 = 3, which matches partition 3.
        // Java's remainder keeps the dividend's sign, so -3 % 5 is -3.
        boolean matching = (intValue % partitionCount) == dataPartitioning.getPartitionNumber();
        switch (dataPartitioning.getMethod())
        {
            case INCLUDE_PARTITION_DATA:
                return matching;
            // The exact complement of the include case: a record outside the partition is kept and
            // one inside it is dropped.
            case EXCLUDE_PARTITION_DATA:
                if (!matching)
                {
                    return true;
                }
                return false;
            default:
                throw new IllegalStateException();
        }
    }
}
