/*
 * Each call to iterator executes the reader command for a new evidence reader and wraps it in a
 * new LogLikelihoodIterator, which builds its own inference engine from the factory, so separate
 * iterations share neither reading position nor engine state.
 */
package com.selreto.analysis;

import com.selreto.Network;
import com.selreto.data.EvidenceReaderCommand;
import com.selreto.data.discovery.WeightedValue;
import com.selreto.inference.InferenceFactory;

import java.util.Iterator;

final class WeightedValueIterable implements Iterable<WeightedValue>
{
    public WeightedValueIterable(Network network,EvidenceReaderCommand readerCommand,InferenceFactory inferenceFactory)
    {
        this.network = network;
        this.readerCommand = readerCommand;
        this.inferenceFactory = inferenceFactory;
    }

    private EvidenceReaderCommand readerCommand;    
    private InferenceFactory inferenceFactory;	
	private Network network;
	
    @Override
    public final Iterator<WeightedValue> iterator() {
        return new LogLikelihoodIterator(network, readerCommand.executeReader(), inferenceFactory);
    }
}
