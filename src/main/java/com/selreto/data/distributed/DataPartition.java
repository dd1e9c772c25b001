package com.selreto.data.distributed;

import com.selreto.data.DataReader;

/**
 * An unbound interface for communication data from an external source to an inference application.
 * The data readers provided by clients may then be used to initialize, train, or test networks.
 * To use this interface bind it to an object capable of supplying data (typically a class capable of connecting to a database).
 * Use T to represent split keys that enable data partitions to be identified from other partitions on other systems.
 */
public interface DataPartition<T> {

    /**
     * Create a data reader for a specific partition key.
     * @param partitionKey The partition key the data reader should supply data for.
     * @return A new DataReader for the specified partition key.
     */
	DataReader createDataReader(T partitionKey);
}
