/*
 * Keeps a running weighted mean and variance of one variable, updated one weighted value at a time
 * by add (weighted Welford update) or joined with another accumulator by merge, like Covariance.
 * The variance is kept divided by the total weight. set restores a mean, variance and weight read
 * back from XML, so accumulators saved by several mappers merge by their weights.
 */
package com.selreto.learning.parameters;

/**
 * Provides mean and variance support.
 * 
 */
final class MeanAndVariance
{
	private double weight;

	private double mean;

	private double variance;

	private boolean hasValue;

	public MeanAndVariance()
	{
	}

	public final void add(double value, double w)
	{
		if (w < 0)
			throw new IllegalArgumentException("weight cannot be negative");
		if (w == 0)
			return;
		// Starting empty, add(2, 1) gives mean 2 and variance 0; add(4, 1) then gives mean 3 and
		// variance 0.5 * (0 + 0.5 * 2 * 2) = 1.
		double total = weight + w;
		double ratio2 = w / total;
		double ratio1 = weight / total;
		double delta = value - mean;
		mean += ratio2 * delta;
		variance = ratio1 * (variance + ratio2 * delta * delta);
		weight = total;
		hasValue = true;
	}

	public final void merge(MeanAndVariance other)
	{
		if (other.weight == 0.0)
			return;
		double total = weight + other.weight;
		double ratio2 = other.weight / total;
		double ratio1 = weight / total;
		double delta = other.mean - mean;
		mean += ratio2 * delta;
		variance = ratio1 * (variance + ratio2 * delta * delta) + ratio2 * other.variance;
		weight = total;
		hasValue = true;
	}

	public final void set(double mean, double variance, double weight)
	{
		this.mean = mean;
		this.variance = variance;
		this.weight = weight;
		hasValue = true;
	}

	/**
	 * The total weight added.
	 */
	public final double getWeight()
	{
		return weight;
	}

	/**
	 * The weighted mean, or null while nothing has been added or set.
	 */
	public final Double getMean()
	{
		return hasValue ? mean : null;
	}

	/**
	 * The weighted variance, divided by the total weight.
	 */
	public final double getVariance()
	{
		return variance;
	}
}
