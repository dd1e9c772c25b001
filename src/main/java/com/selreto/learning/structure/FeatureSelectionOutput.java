package com.selreto.learning.structure;

import java.util.Collections;
import java.util.List;

/**
 * Output of feature selection.
 *
 */
public final class FeatureSelectionOutput {
    /**
     * Returns a list holding the feature selection outputs.
     *
     * @return a list holding the feature selection outputs.
     */
    public List<FeatureSelectionTest> getTests(){
        return this.tests;
    }
    private List<FeatureSelectionTest> tests;

    FeatureSelectionOutput(List<FeatureSelectionTest> tests){
        this.tests= Collections.unmodifiableList(tests);
    }
}
