/*
 * Runs a batch of conditional independence tests against data.
 */
package com.selreto.learning.structure;

import com.selreto.Cancellation;
import com.selreto.data.EvidenceReaderCommand;

interface IndependenceSearch {

    /**
     * Tests each statement of the batch; the result at index i answers batch item i.
     */
    IndependenceResult[] search(TestBatch batch, EvidenceReaderCommand command, IndependenceOptions options, LearningContext context, Cancellation cancellation);
}
