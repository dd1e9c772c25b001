/*
 * Factory that creates relevance tree engines with their matching query options and output, used
 * where an engine is built for a network it has not seen yet.
 */
package com.selreto.inference;

import com.selreto.Network;

/**
 * Used to create instances of {@link RelevanceTreeInference}.
 */
public final class RelevanceTreeInferenceFactory implements InferenceFactory {

    @Override
    public Inference createInferenceEngine(Network network) {
        return new RelevanceTreeInference(network);
    }

    @Override
    public QueryOptions createQueryOptions() {
        return new RelevanceTreeQueryOptions();
    }

    @Override
    public QueryOutput createQueryOutput() {
        return new RelevanceTreeQueryOutput();
    }
}
