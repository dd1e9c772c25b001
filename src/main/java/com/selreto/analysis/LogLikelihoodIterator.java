/*
 * Streams evidence records through an inference engine and yields, for each record, a
 * WeightedValue holding the query's log-likelihood and the evidence weight. The constructor
 * preloads the first value; next returns the held value and then loads the following one. current
 * therefore holds what next will return, and becomes null once the reader is exhausted, at which
 * point the reader is closed.
 */
package com.selreto.analysis;

import com.selreto.Network;
import com.selreto.data.DefaultReadOptions;
import com.selreto.data.EvidenceReader;
import com.selreto.data.discovery.WeightedValue;
import com.selreto.inference.InconsistentEvidenceException;
import com.selreto.inference.Inference;
import com.selreto.inference.InferenceFactory;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.QueryOutput;

import java.util.Iterator;

final class LogLikelihoodIterator implements Iterator
{

    public LogLikelihoodIterator(Network network, EvidenceReader reader, InferenceFactory inferenceFactory)
    {
        this.reader = reader;

        inference = inferenceFactory.createInferenceEngine(network);
        queryOptions = inferenceFactory.createQueryOptions();
        queryOutput = inferenceFactory.createQueryOutput();

        queryOptions.setLogLikelihood(true);

        advance();
    }

    private EvidenceReader reader;
    private Inference inference;
    private QueryOptions queryOptions;
    private QueryOutput queryOutput;
    private DefaultReadOptions readOptions = new DefaultReadOptions();


    private boolean advance()
    {
        // read overwrites the engine's own evidence in place and returns false at the end of the
        // data.
        boolean b = reader.read(inference.getEvidence(), readOptions);

        if (b)
        {
            try {
				inference.query(queryOptions, queryOutput);
			} catch (InconsistentEvidenceException e) {
				// Inconsistent evidence is rethrown unchecked because Iterator methods cannot
				// declare checked exceptions.
				throw new RuntimeException(e);
			}

            WeightedValue wv = new WeightedValue();
            wv.setValue(queryOutput.getLogLikelihood().doubleValue());
            wv.setWeight(inference.getEvidence().getWeight());
            current = wv;
        }
        else
        {
            current = null;
            reader.close();
        }
        return b;
    }

    @Override
    public final boolean hasNext() {
        if (current != null)
            return true;
        return false;
    }

    @Override
    public final void remove() {
        throw new IllegalStateException();
    }

    @Override
    public final Object next()
    {
        WeightedValue obj = current;
        advance();
        return obj;
    }

    private WeightedValue current;

}
