package com.selreto.analysis;

import com.selreto.inference.InferenceFactory;
import com.selreto.inference.RelevanceTreeInferenceFactory;

/** Impact analysis options. */
public final class ImpactOptions {
    private InferenceFactory factory;
    private int maxEvidenceSubsetSize;
    private boolean keepEvidenceNotAnalyzed;
    private ImpactSubsetMethod subsetMethod;

    /** Creates a new instance. */
    public ImpactOptions() {
        factory = new RelevanceTreeInferenceFactory();
        maxEvidenceSubsetSize = 1;
        keepEvidenceNotAnalyzed = true;
        subsetMethod = ImpactSubsetMethod.INCLUDE;
    }

    /**
     * Determines whether to keep evidence items which are not candidates for analysis. Default = true.
     */
    public final boolean getKeepEvidenceNotAnalyzed() {
        return keepEvidenceNotAnalyzed;
    }

    /**
     * Determines whether to keep evidence items which are not candidates for analysis.
     * @param value Determines whether to keep evidence items which are not candidates for analysis.
     */
    public final void setKeepEvidenceNotAnalyzed(boolean value) {
        keepEvidenceNotAnalyzed = value;
    }

    /** Determines whether to include or exclude evidence subsets in the analysis. Default = INCLUDE. */
    public final ImpactSubsetMethod getSubsetMethod() {
        return subsetMethod;
    }

    /**
     * Determines whether to include or exclude evidence subsets in the analysis.
     * @param value Determines whether to include or exclude evidence subsets in the analysis.
     */
    public final void setSubsetMethod(ImpactSubsetMethod value) {
        subsetMethod = value;
    }

    /**
     * The maximum size of evidence subsets to consider. Default = 1.
     */
    public final int getMaxEvidenceSubsetSize() {
        return maxEvidenceSubsetSize;
    }

    /**
     * The maximum size of evidence subsets to consider.
     * @param value The maximum size of evidence subsets to consider.
     * @throws IllegalArgumentException value is less than 1
     */
    public final void setMaxEvidenceSubsetSize(int value) {
        if (value <= 0) {
            throw new IllegalArgumentException("Value must be greater than or equal to 1");
        }
        maxEvidenceSubsetSize = value;
    }

    /** The inference factory. <p>Default = RelevanceTreeInferenceFactory</p>. */
    public final InferenceFactory getFactory() {
        return factory;
    }

    /**
     * The inference factory.
     * @param value The inference factory.
     * @throws IllegalArgumentException value is null
     */
    public final void setFactory(InferenceFactory value) {
        if (value == null) {
            throw new IllegalArgumentException("factory cannot be null");
        }
        factory = value;
    }
}
