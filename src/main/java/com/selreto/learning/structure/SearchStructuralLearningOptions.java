package com.selreto.learning.structure;

import com.selreto.Cancellation;
import com.selreto.DefaultCancellation;
import com.selreto.Stop;
import com.selreto.inference.InferenceFactory;
import com.selreto.inference.RelevanceTreeInferenceFactory;

/**
 * Options for using the search algorithms to learn network structure. This class cannot be inherited.
 */
public final class SearchStructuralLearningOptions implements StructuralLearningOptions {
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

    private Stop stopping;

    /**
     * Gets or sets an object used to stop the operation early.
     */
    public final Stop getStopping() {
        return this.stopping;
    }

    public final void setStopping(Stop value) {
        if (this.stopping == null) {
            if (value == null) {
                return;
            }
        } else if (this.stopping.equals(value)) {
            return;
        }

        if (value == null) {
            throw new NullPointerException("value");
        }

        this.stopping = value;
    }

    private InferenceFactory inferenceFactory;

    /**
     * Gets or sets an inference factory which will be used to create an object for inference purposes.
     * <p/>
     * Defaults to RelevanceTreeInferenceFactory.
     */
    public final InferenceFactory getInferenceFactory() {
        return this.inferenceFactory;
    }

    public final void setInferenceFactory(InferenceFactory value) {
        if (this.inferenceFactory == null) {
            if (value == null) {
                return;
            }
        } else if (this.inferenceFactory.equals(value)) {
            return;
        }

        if (value == null) {
            throw new NullPointerException("value");
        }

        this.inferenceFactory = value;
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

    /**
     * Gets or sets the number of parallel partitions used to perform learning.
     * <p/>
     * The default value is 4.
     */
    private int partitionCount;

    public final int getPartitionCount() {
        return this.partitionCount;
    }

    public final void setPartitionCount(int value) {
        if (this.partitionCount == value) {
            return;
        }

        this.partitionCount = value;
    }

    private Double tolerance;

    private LearningContext state;

    private ScoreMethod scoreMethod;

    private Integer maximumIterations;

    /**
    * Gets or sets the maximum number of search iterations.
    * <p/>
    * The default is null.
    */
    public final Integer getMaximumIterations() {
    return this.maximumIterations;
    }

    public final void setMaximumIterations(Integer value) {
        if (value != null && value < 0) {
            throw new IllegalArgumentException("Maximum iterations option cannot be negative");
        }

        if (this.maximumIterations == null) {
            if (value == null) {
                return;
            }
        } else if (this.maximumIterations.equals(value)) {
            return;
        }

        this.maximumIterations = value;
    }

    /**
     * Gets or sets a value which determines if independence tests should be performed. Default is true.
     */
    private boolean testIndependence;

    public final boolean getTestIndependence() {
        return this.testIndependence;
    }

    public final void setTestIndependence(boolean value) {
        if (this.testIndependence == value) {
            return;
        }

        this.testIndependence = value;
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
     * Initializes a new instance of the SearchStructuralLearningOptions class.
     */
    public SearchStructuralLearningOptions()
    {
        cancellation = new DefaultCancellation();
        stopping = new StopFlag();
        inferenceFactory = new RelevanceTreeInferenceFactory();
        linkConstraints = new LinkConstraintCollection();
        partitionCount = 4;
        tolerance = null;
        state = new LearningContext();
        scoreMethod = ScoreMethod.CROSS_LOG_LIKELIHOOD;
        maximumIterations = null;
        testIndependence = true;
    }

    public final double getToleranceOrDefault()
    {
        if (tolerance != null)
        {
            return tolerance;
        }
        else
        {
            if (scoreMethod == ScoreMethod.CROSS_LOG_LIKELIHOOD)
            {
                return 0.01;
            }

            throw new IllegalStateException();
        }
    }

    /**
     * Gets or sets the tolerance to be applied when comparing floating point numbers.
     * <p/>
     * If null a default value will be chosen.
     */
    public final Double getTolerance()
    {
        return this.tolerance;
    }

    public final void setTolerance(Double value)
    {
        if (this.tolerance == null)
        {
            if (value == null)
            {
                return;
            }
        }
        else if (this.tolerance.equals(value))
        {
            return;
        }

        if (value != null && value < 0)
        {
            throw new IllegalArgumentException("Value cannot be negative.");
        }

        this.tolerance = value;
    }

    /**
     * Gets or sets the method used to score structures.
     * <p/>
     * The default is CROSS_LOG_LIKELIHOOD.
     */
    public final ScoreMethod getScoreMethod() {
        return this.scoreMethod;
    }

    public final void setScoreMethod(ScoreMethod value) {
        if (this.scoreMethod == value)  {
            return;
        }

        this.scoreMethod = value;
    }

    final LearningContext getState() {
        return this.state;
    }
}
