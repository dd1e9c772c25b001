package com.selreto.learning.structure;

import java.util.Collections;
import java.util.List;

/**
 * Represents the output of a structural learning operation using the PC algorithm. This class cannot be inherited.
 */
public final class PCStructuralLearningOutput implements StructuralLearningOutput {
    private List<LinkOutput> linkOutputs;

    /**
     * Returns a list of LinkOutput objects describing each learned link.
     *
     * @return List of LinkOutput.
     */
    @Override
    public final List<LinkOutput> getLinkOutputs() {
        return this.linkOutputs;
    }


    PCStructuralLearningOutput(List<? extends LinkOutput> linkOutputs) {
        // exposed as a read-only view
        this.linkOutputs = Collections.unmodifiableList(linkOutputs);
    }
}
