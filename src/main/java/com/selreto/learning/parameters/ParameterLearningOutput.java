/*
 * Carries the results of one parameter learning run: convergence, log likelihood, BIC, case
 * counts, seed and iteration count. The setters are package-private, so only code in this package
 * fills in a result, and callers read it through the public getters.
 */
package com.selreto.learning.parameters;

/// <summary>
/// Provides the outputs from parameter learning.
/// </summary>
public final class ParameterLearningOutput implements Cloneable
{
	private boolean converged;

	/**
	 * Null when no log likelihood was produced; bic follows the same rule.
	 */
	private Double logLikelihood;

	private Double bic;

	/**
	 * Both getCaseCount and getWeightedCaseCount return this value; the unweighted count is kept
	 * separately as a long.
	 */
	private double weightedCaseCount;

	private long unweightedCaseCount;

	private int seed;

	private int iterationCount;

	ParameterLearningOutput()
	{
	}

	final ParameterLearningOutput copy()
	{
		try
		{
			// A shallow clone is enough here because every field is a primitive or an immutable
			// boxed value, so the copy shares no mutable state.
			return (ParameterLearningOutput)clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new UnsupportedOperationException();
		}
	}

	/// <summary>
	/// The seed used.
	/// </summary>
	public final int getSeed()
	{
		return seed;
	}

	/*package*/ final void setSeed(int value)
	{
		seed = value;
	}

	/// <summary>
	/// Returns true if parameter learning has converged.
	/// </summary>
	public final boolean getConverged()
	{
		return converged;
	}

	/*package*/ final void setConverged(boolean value)
	{
		converged = value;
	}

	/// <summary>
	/// The final log likelihood. This value may be null.
	/// </summary>
	public final Double getLogLikelihood()
	{
		return logLikelihood;
	}

	/*package*/ final void setLogLikelihood(Double value)
	{
		logLikelihood = value;
	}

	/// <summary>
	/// The number of iterations performed.
	/// </summary>
	public final int getIterationCount()
	{
		return iterationCount;
	}

	/*package*/ final void setIterationCount(int value)
	{
		iterationCount = value;
	}

	/// <summary>
	/// The weighted case count of the cases read.
	/// </summary>
	public final double getCaseCount()
	{
		return weightedCaseCount;
	}

	/// <summary>
	/// The weighted case count of the cases read.
	/// </summary>
	public final double getWeightedCaseCount()
	{
		return weightedCaseCount;
	}

	/*package*/ final void setWeightedCaseCount(double value)
	{
		weightedCaseCount = value;
	}

	/// <summary>
	/// The unweighted case count of the cases read.
	/// </summary>
	public final long getUnweightedCaseCount()
	{
		return unweightedCaseCount;
	}

	/*package*/ final void setUnweightedCaseCount(long value)
	{
		unweightedCaseCount = value;
	}

	/// <summary>
	/// The Bayesian information criterion. This value may be null.
	/// </summary>
	public final Double getBIC()
	{
		return bic;
	}

	/*package*/ final void setBIC(Double value)
	{
		bic = value;
	}
}
