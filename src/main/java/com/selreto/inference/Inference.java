/*
 * Contract for an inference engine over a network. It holds the evidence, the base evidence, and
 * collections of query distributions and query functions; query fills a QueryOutput and declares
 * InconsistentEvidenceException.
 */
package com.selreto.inference;

import com.selreto.Network;

public interface Inference {
	Network getNetwork();
	Evidence getEvidence();
	void setEvidence(Evidence evidence);
	
	Evidence getBaseEvidence();
	void setBaseEvidence(Evidence evidence);

	QueryDistributionCollection getQueryDistributions();
	void setQueryDistributions(QueryDistributionCollection queryDistributions);
	QueryFunctionCollection getQueryFunctions();
	void setQueryFunctions(QueryFunctionCollection queryFunctions);

	
	void query(QueryOptions options, QueryOutput output) throws InconsistentEvidenceException;
}
