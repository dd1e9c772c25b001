package com.selreto.learning.structure;

import java.util.Collections;
import java.util.List;

/**
 * Represents the output from a TAN structural learning operation.
 */
public final class TANStructuralLearningOutput implements StructuralLearningOutput {
    private List<LinkOutput> linkOutputs;

    /**
     * Returns a list of TANLinkOutput objects describing each learned link.
     *
     * @return List of LinkOutput
     */
    @Override
    public final List<LinkOutput> getLinkOutputs() {
        return this.linkOutputs;
    }


    TANStructuralLearningOutput(List<? extends LinkOutput> linkOutputs) {
        // exposed as a read-only view
        this.linkOutputs = Collections.unmodifiableList(linkOutputs);
    }
}
