/*
 * Three modes chosen in ParameterLearningOptions, whose XML stores them as none, rolling and
 * fixedStart, the last for PINNED.
 */
package com.selreto.learning.parameters;

/// <summary>
/// The time series mode used in parameter learning.
/// </summary>
/// <remarks>
/// This value is specified in <see cref="ParameterLearningOptions.getTimeSeriesMode" />.
/// </remarks>
public enum TimeSeriesMode
{
	NONE,
	ROLLING,
	PINNED
}
