package com.selreto.learning.structure;

import java.util.Collections;
import java.util.List;

/**
 * Clustering structural learning output.
 *
 */
public final class ClusteringStructuralLearningOutput implements StructuralLearningOutput {

    /**
     * Returns the learned links.
     * <p>
     * See {@link com.selreto.learning.structure.StructuralLearningOutput#getLinkOutputs()} for details.
     */
    @Override
    public List<LinkOutput> getLinkOutputs() {
        return this.linkOutputs;
    }

    private List<LinkOutput> linkOutputs;

    ClusteringStructuralLearningOutput(List<? extends LinkOutput> linkOutputs){
        this.linkOutputs = Collections.unmodifiableList(linkOutputs);
    }

}
