package com.selreto.learning.structure;

import java.util.Collections;
import java.util.List;

/**
 * Represents the output of a structural learning operation using the search algorithms. This class cannot be inherited.
 */
public final class SearchStructuralLearningOutput implements StructuralLearningOutput {
    private List<LinkOutput> linkOutputs;

    /**
     * Returns a list of LinkOutput objects describing each learned link.
     *
     * @return List of LinkOutput
     */
    @Override
    public final List<LinkOutput> getLinkOutputs() {
        return this.linkOutputs;
    }


    SearchStructuralLearningOutput(List<? extends LinkOutput> linkOutputs) {
        // exposed as a read-only view
        this.linkOutputs = Collections.unmodifiableList(linkOutputs);
    }
}
