/*
 * Supplies new Variable Elimination engines, query options and query outputs. The engine passes
 * this factory to its helper engines, so anything they create is of the same kind, and every call
 * returns a separate new instance.
 */
package com.selreto.inference;

import com.selreto.Network;

/** 
 * Default factory to create inference engines and options for the algorithm.
 */
public final class VariableEliminationInferenceFactory implements InferenceFactory
{
    /** 
     * Creates an inference engine using the network provided.
     * 
     * @param network - The network to use for inference
     * 
     * @return {@link com.selreto.inference.Inference}
     */
    @Override
    public final Inference createInferenceEngine(Network network)
    {
        // Construction validates that the network is a DAG, so this can throw
        // InvalidNetworkException.
        return new VariableEliminationInference(network);
    }
        
    /** 
     * Creates a new set of {@link com.selreto.inference.QueryOptions}.
     * 
     * @return {@link com.selreto.inference.QueryOptions}
     */
    @Override
    public final QueryOptions createQueryOptions()
    {
        return new VariableEliminationQueryOptions();
    }
        
    /** 
     * Creates a new set of {@link com.selreto.inference.QueryOutput}.
     * 
     * @return {@link com.selreto.inference.QueryOutput}
     */
    @Override
    public final QueryOutput createQueryOutput()
    {
        return new VariableEliminationQueryOutput();
    }
}
