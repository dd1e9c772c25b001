/*
 * Callback pair that ClusterCount.detect calls for every training and test fold. One builds an
 * evidence reader command for a network and data partition, and the other learns that network's
 * parameters from it.
 */
package com.selreto.analysis;

import com.selreto.Network;
import com.selreto.data.DataPartitioning;
import com.selreto.data.EvidenceReaderCommand;

public interface ClusterCountActions {
    /**
     * Create an EvidenceReaderCommand
     */
    EvidenceReaderCommand createEvidenceReaderCommand(Network network, DataPartitioning partitioning);

    /**
     * Learn a network
     */
    void learn(Network network, EvidenceReaderCommand evidenceReaderCommand);
}
