/*
 * Callback that takes an IndependenceResult and, when it is independent at the options'
 * significance level, adds its statement to the shared independence index; other results are
 * dropped.
 */
package com.selreto.learning.structure;

final class SearchStructuralLearningClosure2 implements ResultCallback {

    private PCStructuralLearningOptions options;

    private IndependenceIndex independenceIndex;

    SearchStructuralLearningClosure2(PCStructuralLearningOptions options, IndependenceIndex independenceIndex)
    {
        this.options = options;
        this.independenceIndex = independenceIndex;
    }

    @Override
	public final void accept(Object value)
	{
		IndependenceResult result = (IndependenceResult) value;

		if (result.isIndependent(options.getIndependence().getSignificanceLevel()))
		{
			// independent
			independenceIndex.add(result.getStatement());
		}
	}
}
