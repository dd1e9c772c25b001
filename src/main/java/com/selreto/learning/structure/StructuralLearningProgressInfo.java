package com.selreto.learning.structure;

/**
 * Contains information about the current state of structural learning.
 */
public interface StructuralLearningProgressInfo
{
	/**
	 * Gets a descriptive message.
	 */
	String getMessage();
}
