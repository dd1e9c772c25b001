package com.selreto.data.distributed;

import com.selreto.data.EvidenceReader;

/**
 * An unbound interface for communicating a mapping from a data partition to an evidence reader.
 * To use this interface bind it to an object capable of supplying evidence readers for data partitions.
 * Use T to represent split keys that enable data partitions to be identified from other partitions on other systems.
 * @see DataPartition
 */
public interface EvidencePartition<T> {

    /**
     * Create an evidence reader for a specific partition key.
     * @param partitionKey The partition key the evidence reader should supply data for.
     * @return A new EvidenceReader for the specified partition key.
     */
	EvidenceReader createEvidenceReader(T partitionKey);
}
