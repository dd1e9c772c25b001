/*
 * Holds the inference factory that Association.calculate uses to build its engine, defaulting to a
 * relevance-tree factory and refusing null replacements.
 */
package com.selreto.analysis;

import com.selreto.inference.InferenceFactory;
import com.selreto.inference.RelevanceTreeInferenceFactory;

public final class AssociationOptions {
    private InferenceFactory inferenceFactory;

    public AssociationOptions() {
        inferenceFactory = new RelevanceTreeInferenceFactory();
    }

    public final InferenceFactory getInferenceFactory() {
        return inferenceFactory;
    }

    public final void setInferenceFactory(InferenceFactory value) {
        // The field is never null after construction, so a null value throws, while an equal value
        // changes nothing.
        if (inferenceFactory == null) {
            if (value == null) {
                return;
            }
        } else if (inferenceFactory.equals(value)) {
            return;
        }
        if (value == null) {
            throw new NullPointerException("value");
        }
        inferenceFactory = value;
    }
}
