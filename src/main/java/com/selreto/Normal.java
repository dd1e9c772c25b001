/*
 * Stores a univariate normal in precision form (precision and precision times mean) and also
 * offers static density functions for expressions. The constructor maps edge cases onto a
 * point-mass form: infinite precision with precisionMean holding the mean itself. When the product
 * would overflow, it instead stores a clamped pair whose ratio still gives the mean.
 */
package com.selreto;

@ExpressionTypePresent() final class Normal
{
	/** 
	 E[x]/σ^2
	*/
	public double precisionMean;
	/** 
	 1/σ^2
	*/
	public double precision;

	public Normal(double mean, double variance)
	{
		// Zero and negative variances are rejected here.
		if (variance <= 0)
		{
			throw new IllegalArgumentException("variance: Variance must be positive.");
		}
		this.precision = 0.0;
		this.precisionMean = 0.0;
		// An infinite mean cannot be scaled into precision form, so it becomes a point mass.
		if (variance == 0 || (mean == java.lang.Double.POSITIVE_INFINITY || mean == java.lang.Double.NEGATIVE_INFINITY))
		{
			this.setPointMass(mean);
		}
		else
		{
			// With mean 2 and variance 4, precision is 0.25 and precisionMean is 0.5.
			double p = 1.0 / variance;
			double pm = p * mean;
			// A very small variance can overflow 1/variance to infinity; that case is also stored
			// as a point mass.
			if (p > java.lang.Double.MAX_VALUE)
			{
				this.setPointMass(mean);
			}
			else if (Math.abs(pm) > java.lang.Double.MAX_VALUE)
			{
				// precision too small to store with mean, absorb mean into precision.
				this.precisionMean = Math.signum(mean) * java.lang.Double.MAX_VALUE;
				// Dividing back by the mean keeps precisionMean / precision equal to the mean.
				this.precision = this.precisionMean / mean;
			}
			else
			{
				this.precision = p;
				this.precisionMean = pm;
			}
		}
	}

	public final boolean hasPositivePrecision()
	{
		return this.precision > 0;
	}
	private void setPointMass(double mean)
	{
		// In point-mass form precisionMean holds the mean, not precision times mean.
		this.precision = java.lang.Double.POSITIVE_INFINITY;
		this.precisionMean = mean;
	}
	public final boolean isPointMass()
	{
		return this.precision == java.lang.Double.POSITIVE_INFINITY;
	}
	/** 
	 Gets the probability density of a normal distribution at x.
	 @param x The x to compute the probability density at.
	 @return The probability density.
	*/
	@ExpressionMemberPresent
	public static double Pdf(double x, double mean, double variance)
	{
		// Computed in log space and exponentiated once.
		return Math.exp(Normal.computeLogPdf(x, mean, variance));
	}
	/** 
	 Gets the log probability density of a normal distribution at x.
	 @param x The x to compute the log probability density at.
	 @return The log probability density.
	*/
	@ExpressionMemberPresent
	public static double LogPdf(double x, double mean, double variance)
	{
		return Normal.computeLogPdf(x, mean, variance);
	}
	private static double computeLogPdf(double x, double mean, double variance)
	{
		// a zero variance is a point mass at the mean
		if (variance == 0)
		{
			return x == mean ? 0 : java.lang.Double.NEGATIVE_INFINITY;
		}
		// An infinite variance gives log density 0.
		if (NetworkUtils.isPositiveInfinity(variance))
		{
			return 0.0;
		}
		if (variance > 0)
		{
			double diff = (x - mean);
			// Uses the usual log-density terms plus a fixed normalizing constant; for x = mean and
			// variance 1, only that constant remains.
			return -0.5 * (Math.log(variance) + diff * diff / variance) - 0.91893853320467274178;
		}
		else
		{
			// Use only the terms of the exponent with x and combine them.
			return (mean - (0.5 * x)) * x / variance;
		}
	}
}
