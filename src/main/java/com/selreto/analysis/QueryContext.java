/*
 * Mutable bag of what one query uses: the network, forward and reverse variable maps, the
 * inference engine, query options and output, and three network flags.
 */
package com.selreto.analysis;

import com.selreto.Network;
import com.selreto.Variable;
import com.selreto.inference.Inference;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.QueryOutput;

import java.util.Map;

final class QueryContext {
    
    public Network network;
    
    public Map<Variable,Variable> variableMap;

    public Map<Variable,Variable> reverseVariableMap;

    /**
     * Inference engine to use
     */
    public Inference inference;
    public QueryOptions options;
    public QueryOutput output;
    public boolean hasNonProbabilityVariables;
    public boolean hasTemporalNodes;
    
    public boolean hasNoisyNodes;
}
