/*
 * Public fields holding an inference engine with its query options and output, plus a map from
 * variables to variables; it has no methods.
 */
package com.selreto.analysis;

import com.selreto.Variable;
import com.selreto.inference.Inference;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.QueryOutput;

import java.util.Map;

final class InferenceQueryState {
	
	public Inference inference;
	public QueryOutput queryOutput;
	public QueryOptions queryOptions;
    public Map<Variable,Variable> variableMap;


}
