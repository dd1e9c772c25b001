package com.selreto.learning.structure;

/**
 * Provides details about the current progress in the structured learning algorithm.
 */
public final class HierarchicalStructuralLearningProgressInfo implements StructuralLearningProgressInfo {

	private String message;

	HierarchicalStructuralLearningProgressInfo(String message) {
		this.message = message;
	}

	public final String getMessage() {
		return message;
	}

}
