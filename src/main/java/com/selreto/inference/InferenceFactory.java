/*
 * Creates an engine for a network, together with query options and output objects for it.
 */
package com.selreto.inference;

import com.selreto.Network;

public interface InferenceFactory {
	Inference createInferenceEngine(Network network);
	QueryOptions createQueryOptions();
	QueryOutput createQueryOutput();
}
