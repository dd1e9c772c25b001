package com.selreto.analysis;

import java.util.Collections;
import java.util.List;

/** Contains the output from impact analysis. */
public final class ImpactOutput {
    private List<ImpactOutputItem> items;
    private ImpactHypothesisOutput hypothesis;

    ImpactOutput(List<ImpactOutputItem> items, ImpactHypothesisOutput hypothesis) {
        this.items = Collections.unmodifiableList(items);
        this.hypothesis = hypothesis;
    }

    /** A collection of output items. */
    public final List<ImpactOutputItem> getItems() {
        return items;
    }

    /** The hypothesis output object to use as the reference. */
    public final ImpactHypothesisOutput getHypothesis() {
        return hypothesis;
    }
}
