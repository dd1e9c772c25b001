package com.selreto.analysis;

import com.selreto.Network;
import com.selreto.data.EvidenceReaderCommand;

/** A set of actions which are invoked per training partition. */
public interface InSampleAnomalyDetectionActions {
    /** Represents a training call back. */
    void learn(Network network, EvidenceReaderCommand evidenceReaderCommand);
}
