package com.selreto.learning.structure;

import com.selreto.Cancellation;
import com.selreto.DefaultCancellation;

/**
 * Options for using the PC algorithm to learn network structure. This class cannot be inherited.
 */
public final class PCStructuralLearningOptions implements StructuralLearningOptions {
    private final IndependenceOptions independence;

    /**
     * Gets the options used to test for independence.
     *
     * @return IndependenceOptions - The options used to test for independence.
     */
    public final IndependenceOptions getIndependence() {
        return independence;
    }

    private int maximumConditional;

    /**
     * Gets or sets the maximum number of variables to condition on.
     * <p/>
     * A high number may lead to long running times.
     * <p/>
     * The default is 3.
     */
    public final int getMaximumConditional() {
        return maximumConditional;
    }

    public final void setMaximumConditional(int value) {
        if (value < 0) {
            throw new IllegalArgumentException("value: Value cannot be negative");
        }

        if (this.maximumConditional == value) {
            return;
        }

        this.maximumConditional = value;
    }

    private int maximumTemporalOrder;

    /**
     * Gets or sets the maximum temporal order to test.
     * <p/>
     * The default is 13.
     */
    public final int getMaximumTemporalOrder() {
        return maximumTemporalOrder;
    }

    public final void setMaximumTemporalOrder(int value) {
        if (value < 0) {
            throw new IllegalArgumentException("value: Value cannot be negative");
        }

        if (this.maximumTemporalOrder == value) {
            return;
        }

        this.maximumTemporalOrder = value;
    }

    private EmptyStructureHolder dataSummary;

    final EmptyStructureHolder getDataSummary() {
        return this.dataSummary;
    }

    private LearningContext state;

    final LearningContext getState() {
        return this.state;
    }

    private LinkConstraintCollection linkConstraints;

    /**
     * Gets the collection of link constraints to apply.
     *
     * @return LinkConstraintCollection An object containing the link constraints
     */
    @Override
    public final LinkConstraintCollection getLinkConstraints() {
        return this.linkConstraints;
    }

    private Cancellation cancellation;

    /**
     * Returns or sets a cancellation object which can be used to cancel the operation.
     */
    @Override
    public final Cancellation getCancellation() {
        return this.cancellation;
    }

    @Override
    public final void setCancellation(Cancellation value) {
        if (this.cancellation == value) {
            return;
        }

        if (value == null) {
            throw new NullPointerException("value");
        }

        this.cancellation = value;
    }

    private long maximumBatchSize;

    /**
     * Gets or sets the maximum number of cases that can be processed in each batch.
     * <p/>
     * The default is 100000.
     */
    public final long getMaximumBatchSize() {
        return this.maximumBatchSize;
    }

    public final void setMaximumBatchSize(long value) {
        if (value < 1) {
            throw new IllegalArgumentException("Batch size cannot be less than 1.");
        }

        if (this.maximumBatchSize == value) {
            return;
        }

        this.maximumBatchSize = value;
    }

    private StructuralLearningProgress progress;

    /**
     * Gets or sets an object used to report progress.
     */
    @Override
    public final StructuralLearningProgress getProgress() {
        return this.progress;
    }

    @Override
    public final void setProgress(StructuralLearningProgress value) {
        if (this.progress == null) {
            if (value == null) {
                return;
            }
        } else if (this.progress.equals(value)) {
            return;
        }

        this.progress = value;
    }

    /**
     * Initializes a new instance of the PCStructuralLearningOptions class.
     */
    public PCStructuralLearningOptions() {
        this.independence = new IndependenceOptions();
        this.maximumConditional = 3;
        this.maximumTemporalOrder = 13;
        this.dataSummary = new EmptyStructureHolder();
        this.linkConstraints = new LinkConstraintCollection();
        this.cancellation = new DefaultCancellation();
        this.maximumBatchSize = 100000;
        this.tolerance = null;
        this.state = new LearningContext();
        this.state.initialize();
    }

    /**
     * The tolerance to be applied when comparing floating point numbers.
     */
    private Double tolerance;
}
