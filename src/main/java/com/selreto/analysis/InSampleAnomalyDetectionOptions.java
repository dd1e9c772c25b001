package com.selreto.analysis;

import com.selreto.inference.InferenceFactory;
import com.selreto.inference.RelevanceTreeInferenceFactory;

/** Options for performing in sample anomaly detection. */
public final class InSampleAnomalyDetectionOptions {
    private int partitions;
    private InferenceFactory inferenceFactory;

    /** Creates a new instance. */
    public InSampleAnomalyDetectionOptions() {
        partitions = 10;
        inferenceFactory = new RelevanceTreeInferenceFactory();
    }

    /** The number of cross-validation partitions to create. Default = 10 */
    public final int getPartitions() {
        return partitions;
    }

    /**
     * The number of cross-validation partitions to create.
     * @param value The number of cross-validation partitions to create.
     * @throws IllegalArgumentException
     */
    public final void setPartitions(int value) {
        if (value < 2) {
            throw new IllegalArgumentException("Value must be >= 2");
        }
        partitions = value;
    }

    /** The factory used to construct inference engines, used to determine the evidence marginal densities. */
    public final InferenceFactory getInferenceFactory() {
        return inferenceFactory;
    }

    /**
     * The factory used to construct inference engines, used to determine the evidence marginal densities.
     * @param value The factory used to construct inference engines, used to determine the evidence marginal densities.
     * @throws NullPointerException
     */
    public final void setInferenceFactory(InferenceFactory value) {
        if (value == null) {
            throw new NullPointerException("Value cannot be null");
        }
        inferenceFactory = value;
    }
}
