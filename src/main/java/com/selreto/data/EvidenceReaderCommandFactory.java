package com.selreto.data;

import com.selreto.Network;

/**
 * Represents a factory for creating <see cref="EvidenceReaderCommand"/> instances.
 */
public interface EvidenceReaderCommandFactory
{
    /**
     * Create an <see cref="EvidenceReaderCommand"/> for the given network.
     *
     * @param network The network.
     * @return Evidence reader command.
     */
    EvidenceReaderCommand create(Network network);

    /**
     * Create an <see cref="EvidenceReaderCommand"/> for the given network, reading a partition of the data.
     *
     * @param network The network.
     * @param dataPartitioning Indicates whether a data-partition of the data should be included or excluded.
     * @param partitionCount The number of partitions.
     * @return Evidence reader command.
     */
    EvidenceReaderCommand createPartitioned(Network network, DataPartitioning dataPartitioning, int partitionCount);
}
