/*
 * Creates likelihood-sampling engines with matching options and output types, one new object per
 * call; the engine constructor rejects a null network or one that is not a DAG.
 */
package com.selreto.inference;

import com.selreto.Network;

public final class LikelihoodSamplingInferenceFactory implements InferenceFactory{
	@Override
	public final Inference createInferenceEngine(Network network) {
		return new LikelihoodSamplingInference(network);
	}
	@Override
	public final QueryOptions createQueryOptions() {
		return new LikelihoodSamplingQueryOptions();
	}
	@Override
	public final QueryOutput createQueryOutput() {
		return new LikelihoodSamplingQueryOutput();
	}
}
