/*
 * Read-only holder of the per-pair results returned by Association.calculate, in the order the
 * pairs were given.
 */
package com.selreto.analysis;

import java.util.Collections;
import java.util.List;

/**
 * Contains the results of a Association.calculate method.
 */
public final class AssociationOutput {
    private List<AssociationPairOutput> pairOutputs;

    AssociationOutput(List<AssociationPairOutput> pairOutputs) {
        // Callers get a view that rejects modification.
        this.pairOutputs = Collections.unmodifiableList(pairOutputs);
    }

    /**
     * The results.
     */
    public final List<AssociationPairOutput> getPairOutputs() {
        return pairOutputs;
    }
}
