/*
 * Holds the settings that ClusterCount.detect reads: runs per count, number of folds, the
 * inference factory, and whether a count of 1 is required.
 */
package com.selreto.analysis;

import com.selreto.inference.InferenceFactory;
import com.selreto.inference.RelevanceTreeInferenceFactory;

/**
 * Cluster count options.
 */
public final class ClusterCountOptions {
    private int runsPerConfiguration = 1;

    /**
     * Gets or sets the number of runs for each cluster count configuration.
     * <p/>
     * The default is 1 and the minimum value is 1.
     */
    public int getRunsPerConfiguration() {
        return runsPerConfiguration;
    }
    /**
     * Values below 1 throw IllegalArgumentException and leave the current value unchanged.
     */
    public void setRunsPerConfiguration(int value) {
        if (value <= 0) {
            throw new IllegalArgumentException("Value must be >= 1");
        }
        this.runsPerConfiguration = value;
    }

    /**
     * Used as the k of k-fold cross validation in detect.
     */
    private int partitions = 6;

    /**
     * Gets or sets number of partitions.
     * <p/>
     * The default is 6 and the minimum value is 2.
     */
    public int getPartitions() { return partitions; }
    /**
     * Values below 2 are rejected, since k-fold needs at least one training partition and one test
     * partition.
     */
    public void setPartitions(int value) {
        if (value < 2) throw new IllegalArgumentException("Value must be >= 2");
        partitions = value;
    }

    /**
     * Each options object creates its own factory; evaluate uses it to create an engine, query
     * options and query output for every test fold.
     */
    private InferenceFactory inferenceFactory = new RelevanceTreeInferenceFactory();

    /**
     * Gets or sets the inference factory used for inference.
     * <p>
     * The default is RelevanceTreeInferenceFactory
     */
    public InferenceFactory getInferenceFactory() {
        return inferenceFactory;
    }
    /**
     * Null is rejected, so evaluate can always call the factory.
     */
    public void setInferenceFactory(InferenceFactory value) {
        if (value == null)
            throw new NullPointerException("Value cannot be null");
        inferenceFactory = value;
    }
    /**
     * Checked only at the start of detect, before any cross validation runs.
     */
    private boolean ensureTestWithoutCluster = true;

    /**
     * When true, the cluster counts to test must include a value of 1, which accounts for no cluster.
     * <p>
     * Set to false to allow counts without a value of 1.
     *
     * The default is true.
     */
    public boolean getEnsureTestWithoutCluster() {
        return ensureTestWithoutCluster;
    }
    public void setEnsureTestWithoutCluster(boolean value) {
        ensureTestWithoutCluster = value;
    }

}
