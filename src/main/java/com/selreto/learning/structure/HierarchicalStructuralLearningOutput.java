/*
 * Holds hierarchical learning's link results behind a read-only view; the wrapped list is not
 * copied, so changes to it show through.
 */
package com.selreto.learning.structure;

import java.util.Collections;
import java.util.List;

public final class HierarchicalStructuralLearningOutput implements StructuralLearningOutput {

	private List<LinkOutput> linkOutputs;

	HierarchicalStructuralLearningOutput(List<? extends LinkOutput> linkOutputs) {
		this.linkOutputs = Collections.unmodifiableList(linkOutputs);
	}

	public final List<LinkOutput> getLinkOutputs() {
		return linkOutputs;
	}


}
