package com.selreto.learning.structure;

import com.selreto.Cancellation;

/**
 * Defines the minimum set of options that are required for structural learning.
 */
public interface StructuralLearningOptions
{
	/**
	 * Gets the link constraints.
	 */
	LinkConstraintCollection getLinkConstraints();

	/**
	 * Gets or sets a cancellation object in case the structural learning operation needs to be cancelled early.
	 */
    Cancellation getCancellation();

    void setCancellation(Cancellation value);

	/**
	 * Gets or sets progress.
	 */
    StructuralLearningProgress getProgress();

    void setProgress(StructuralLearningProgress value);
}
