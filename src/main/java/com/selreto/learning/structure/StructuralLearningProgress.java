package com.selreto.learning.structure;

/**
 * Provides progress updates for structural learning.
 */
public interface StructuralLearningProgress
{
	/**
	 * Update progress.
	 */
	void update(StructuralLearningProgressInfo info);
}
