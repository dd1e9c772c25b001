package com.selreto.learning.structure;

import com.selreto.Cancellation;
import com.selreto.DefaultCancellation;
import com.selreto.inference.InferenceFactory;
import com.selreto.inference.RelevanceTreeInferenceFactory;

/**
 * Used to configure Hierarchical Structured Learning.
 */
public final class HierarchicalStructuralLearningOptions implements StructuralLearningOptions {

	public HierarchicalStructuralLearningOptions() {
	}

	private StructuralLearningProgress progress; // can be null
	private Cancellation cancellation = new DefaultCancellation();
	private InferenceFactory inferenceFactory = new RelevanceTreeInferenceFactory();
	private LinkConstraintCollection linkConstraints = new LinkConstraintCollection();

	private Integer maximumLevels;
	private Integer maximumGroupsPerLevel;
	private Integer maximumClustersPerGroup;
	private boolean addNodeGroups = true;

	private Integer maximumIterations;
	private Integer partitions;
	private Integer runsPerConfiguration;

	/**
	 * Gets the maximum number of levels. The default is null, meaning infinite. To speed up training on very large networks you can set to a lower number.
	 * 
	 * @return
	 */
	public Integer getMaximumLevels() {
		return maximumLevels;
	}

	/**
	 * Sets the maximum number of levels. The default is null, meaning infinite. To speed up training on very large networks you can set to a lower number. Value must be at least 1 or null.
	 * 
	 * @param value
	 */
	public void setMaximumLevels(Integer value) {
		if ((maximumLevels == null ? value == null : maximumLevels.equals(value))) {
			return;
		}

		if (value != null && value <= 0) {
			throw new IllegalArgumentException("Maximum levels must be >= 1 or null");
		}

		this.maximumLevels = value;
	}

	/**
	 * Gets the number of data partitions used during training.
	 * 
	 * @return value
	 */
	public Integer getPartitions() {
		return this.partitions;
	}

	/**
	 * Sets the Number of data partitions used during training.
	 * 
	 * @param value
	 */
	public void setPartitions(Integer value) {
		if (value != null && value < 2) {
			throw new IllegalArgumentException("Value must be >= 2");
		}

		this.partitions = value;
	}

	/**
	 * Gets the number of runs to perform for each configuration.
	 * 
	 * @return value
	 */
	public Integer getRunsPerConfiguration() {
		return this.runsPerConfiguration;
	}

	/**
	 * Sets the number of runs for each configuration.
	 * 
	 * @param value
	 */
	public void setRunsPerConfiguration(Integer value) {
		if (value != null && value <= 0) {
			throw new IllegalArgumentException("Value must be >= 1");
		}

		this.runsPerConfiguration = value;
	}

	public Integer getMaximumIterations() {
		return this.maximumIterations;
	}

	/**
	 * Sets the Expectation Maximization Training Algorithm maximum iteration limit, null if defined by the network.
	 * 
	 * @param value
	 */
	public void setMaximumIterations(Integer value) {
		if (value != null && value <= 0) {
			throw new IllegalArgumentException("Value must be >= 1");
		}

		this.maximumIterations = value;
	}

	/**
	 * If true, this will add node groups for any new levels created. The default is true.
	 * 
	 * @return
	 */
	public boolean getAddNodeGroups() {
		return this.addNodeGroups;
	}

	/**
	 * If true, this will add node groups for any new levels created. The default is true.
	 * 
	 * @param value
	 */
	public void setAddNodeGroups(boolean value) {
		if ((this.addNodeGroups == value)) {
			return;
		}

		this.addNodeGroups = value;

	}

	/**
	 * The maximum number of groups to consider at each level. A null value (the default) means no limit. Values must be greater than 1 or null.
	 * 
	 * @return
	 */
	public Integer getMaximumGroupsPerLevel() {
		return maximumGroupsPerLevel;
	}

	/**
	 * The maximum number of groups to consider at each level. A null value (the default) means no limit. Values must be greater than 1 or null.
	 * 
	 * @param value
	 */
	public void setMaximumGroupsPerLevel(Integer value) {
		if ((maximumGroupsPerLevel == null ? value == null : maximumGroupsPerLevel.equals(value))) {
			return;
		}

		if (value != null && value < 2) {
			throw new IllegalArgumentException("Maximum groups per level must be >= 2 or null");
		}

		this.maximumGroupsPerLevel = value;
	}

	/**
	 * The maximum number of clusters to consider for each group at each level. A null value (the default) means no limit. Values must be greater than 1 or null.
	 * 
	 * @return
	 */
	
	public Integer getMaximumClustersPerGroup() {
		return maximumClustersPerGroup;
	}

	/**
	 * The maximum number of clusters to consider for each group at each level. A null value (the default) means no limit. Values must be greater than 1 or null.
	 * 
	 * @param value
	 */
	public void setMaximumClustersPerGroup(Integer value) {
		if ((maximumClustersPerGroup == null ? value == null : maximumClustersPerGroup.equals(value))) {
			return;
		}

		if (value != null && value < 2) {
			throw new IllegalArgumentException("Maximum clusters per group must be >= 2 or null");
		}

		this.maximumClustersPerGroup = value;
	}

	/**
	 * Gets the constraints which determine if a link should be added at a particular step. By default there are no link constraints.
	 * 
	 * @return
	 */
	
	public LinkConstraintCollection getLinkConstraints() {
		return this.linkConstraints;
	}

	/**
	 * Gets the inference class to use when test probabilities. The default is RelevanceTreeInference.
	 * 
	 * @return value
	 */
	public InferenceFactory getInferenceFactory() {
		return this.inferenceFactory;
	}

	/**
	 * Sets the inference class to use when test probabilities. The default is RelevanceTreeInference. Must be non null.
	 * 
	 * @param value
	 */
	public void setInferenceFactory(InferenceFactory value) {
        if ((inferenceFactory == null ? value == null : inferenceFactory.equals(value))) {
            return;
        }

        if (value == null) {
			throw new NullPointerException("value");
		}

		this.inferenceFactory = value;
	}

	/**
	 * Gets an algorithm progress callback interface.
	 */
    public final StructuralLearningProgress getProgress() {
        return this.progress;
    }
    public final void setProgress(StructuralLearningProgress value) {
        if ((progress == null ? value == null : progress.equals(value))) {
            return;
        }

        progress = value;
    }
	
	
	/**
	 * Used for requesting cancellation.
	 */
	public final Cancellation getCancellation() {
		return this.cancellation;
	}

	/**
	 * Used for requesting cancellation.
	 * 
	 * @param value Must be non-null
	 */
	public final void setCancellation(Cancellation value) {
		if (cancellation == value) {
			return;
		}

		if (value == null) {
			throw new NullPointerException("value");
		}

		this.cancellation = value;
	}

}
