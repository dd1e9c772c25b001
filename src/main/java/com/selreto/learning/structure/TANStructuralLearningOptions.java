package com.selreto.learning.structure;

import com.selreto.Cancellation;
import com.selreto.DefaultCancellation;
import com.selreto.Node;

/**
 * Options for using the TAN algorithm to learn network structure.
 */
public final class TANStructuralLearningOptions implements StructuralLearningOptions {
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

    private Double tolerance;

    private Node root;

    /**
     * Gets or sets the root node.
     */
    public final Node getRoot() {
        return this.root;
    }

    public final void setRoot(Node value) {
        if (this.root == value) {
            return;
        }

        this.root = value;
    }

    private Node target;

    /**
     * Gets or sets the target node.
     */
    public final Node getTarget() {
        return this.target;
    }

    public final void setTarget(Node value) {
        if (this.target == value) {
            return;
        }

        this.target = value;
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
     * Initializes a new instance of the TANStructuralLearningOptions class.
     */
    public TANStructuralLearningOptions() {
        this.cancellation = new DefaultCancellation();
        this.linkConstraints = new LinkConstraintCollection();
        this.maximumBatchSize = 100000;
        this.tolerance = null;
        this.root = null;
        this.target = null;
    }
}
