package com.selreto.learning.structure;

import java.util.List;

/**
 * Defines the output from the structural learning operation.
 */
public interface StructuralLearningOutput
{
	/**
	 * Gets the links that were learned.
	 */
	List<LinkOutput> getLinkOutputs();
}
