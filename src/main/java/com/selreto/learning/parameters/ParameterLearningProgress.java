package com.selreto.learning.parameters;

/// <summary>
/// A progress interface for parameter learning.
/// </summary>
public interface ParameterLearningProgress
{
	/// <summary>
	/// Called with the current progress information.
	/// </summary>
	void update(ParameterLearningProgressInfo info);

	/// <summary>
	/// Optional list of nodes and distributions to be monitored.
	/// </summary>
	DistributionMonitoring getDistributionMonitoring();
}
