/*
 * Holds the single setting OnlineLearning.adapt reads: the decision algorithm it copies into its
 * query options before every query.
 */
package com.selreto.learning.parameters;

import com.selreto.inference.DecisionAlgorithm;

/**
 * Specifies learning behavior for on-line parameter learning.
 */
public final class OnlineLearningOptions {

	public OnlineLearningOptions() {
		
	}
	
	/**
	 * Defaults to NONE; the setter stores any value, null included, without checking.
	 */
	private DecisionAlgorithm decisionAlgorithm = DecisionAlgorithm.NONE;
			
	/**
	 * Specifies the decision algorithm to use during learning. The default is {@link DecisionAlgorithm#NONE}.
	 */
	public final DecisionAlgorithm getDecisionAlgorithm() {
		return decisionAlgorithm;
	}
	
	/**
	 * Specifies the decision algorithm to use during learning. The default is {@link DecisionAlgorithm#NONE}.
	 */
	public final void setDecisionAlgorithm(DecisionAlgorithm value) {
		decisionAlgorithm = value;
	}
	
}
