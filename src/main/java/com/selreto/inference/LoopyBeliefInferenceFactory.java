package com.selreto.inference;

import com.selreto.Network;

public final class LoopyBeliefInferenceFactory implements InferenceFactory
{

    /**
     * Creates a {@link LoopyBeliefInference} engine.
     * @param network The network belonging to the inference engine.
     * @return a {@link LoopyBeliefInference}
     */
    @Override
    public final Inference createInferenceEngine(Network network)
    {
        return new LoopyBeliefInference(network);
    }

    /**
     * Creates a <see cref="LoopyBeliefQueryOptions"/>.
     * @return a <see cref="LoopyBeliefQueryOptions"/>.
     */
    @Override
    public final QueryOptions createQueryOptions()
    {
        return new LoopyBeliefQueryOptions();
    }

    /**
     * Creates an instance of <see cref="LoopyBeliefQueryOutput"/>.
     * @return an instance of <see cref="LoopyBeliefQueryOutput"/>.
     */
    @Override
    public final QueryOutput createQueryOutput()
    {
        return new LoopyBeliefQueryOutput();
    }
}
