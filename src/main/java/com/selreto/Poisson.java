/*
 * Provides Poisson probability mass, and its log, for expressions. Each static call builds a
 * throwaway instance with scale 1 and evaluates logPmfValue on it. A scale other than 1 selects a
 * generalised form whose log normalizer is summed as a series in log space.
 */
package com.selreto;

@ExpressionTypePresent() class Poisson
{
	private double mean;
	private double scale;
	/** 
	 Gets the probability mass of a Poisson distribution at value.
	 @param value The value to compute the probability mass at.
	 @param mean The mean of the distribution.
	 @return The probability mass.
	*/
	@ExpressionMemberPresent
	public static double Pmf(int value, double mean)
	{
		Poisson distribution;
		// A negative mean throws; a mean of zero is allowed and handled as degenerate.
		if (mean < 0)
		{
			throw new IllegalArgumentException("mean: Possion mean cannot be negative.");
		}
		distribution = new Poisson();
		distribution.mean = mean;
		// Scale 1 selects the plain Poisson formula in logPmfValue.
		distribution.scale = 1.0;
		return Math.exp(distribution.logPmfValue(value));
	}
	/** 
	 Gets the log probability mass of a Poisson distribution at value.
	 @param value The value to compute the log probability mass at.
	 @param mean The mean of the distribution.
	 @return The log probability mass.
	*/
	@ExpressionMemberPresent
	public static double LogPmf(int value, double mean)
	{
		Poisson distribution;
		if (mean < 0)
		{
			throw new IllegalArgumentException("mean: Possion mean cannot be negative.");
		}
		distribution = new Poisson();
		distribution.mean = mean;
		distribution.scale = 1.0;
		return distribution.logPmfValue(value);
	}
	private double logPmfValue(int value)
	{
		if (value < 0)
		{
			throw new IllegalArgumentException("value: Poisson value cannot be negative.");
		}
		if (this.isDegenerate())
		{
			// A degenerate distribution puts all mass on the truncated mean: mean 0 gives log mass
			// 0 at value 0 and negative infinity elsewhere.
			return value == (int) this.mean ? 0.0 : java.lang.Double.NEGATIVE_INFINITY;
		}
		if (value < 0)
		{
			return java.lang.Double.NEGATIVE_INFINITY;
		}
		if (this.isTrivial())
		{
			// Mean 1 with scale 0 returns log mass 0 for every value.
			return 0.0;
		}
		// lambda^i exp(-lambda)/i!
		if (this.scale == 1.0)
		{
			// For value 2 and mean 3 this is 2·ln 3 − ln 2! − 3.
			return value * Math.log(this.mean) - SpecialFunctions.logGamma(value + 1) - this.mean;
		}
		else
		{
			return value * Math.log(this.mean) - this.scale * SpecialFunctions.logGamma(value + 1) - Poisson.logNormalizer(this.mean, this.scale);
		}
	}
	private static double logNormalizer(double lambda, double scale)
	{
		if (lambda < 0)
		{
			throw new IllegalArgumentException("lambda" + " (" + lambda + ") " + "< 0");
		}
		// A zero lambda, negative scale or infinite scale gives a log normalizer of 0; scale 1
		// gives lambda itself.
		if ((lambda == 0) || (scale < 0) || NetworkUtils.isPositiveInfinity(scale))
		{
			return 0.0;
		}
		else if (scale == 1.0)
		{
			return lambda;
		}
		else if (scale == 0.0)
		{
			// With scale 0 each term is lambda^i, so the sum is 1/(1 − lambda), finite only below
			// 1; lambda at or above 1 returns 0.
			if (lambda >= 1.0)
			{
				return 0.0;
			}
			return -Math.log(1.0 - lambda);
		}
		else
		{
			double logZ;
			double term = 1.0;
			int i;
			double lambdap = Math.log(lambda);
			double logTerm = lambdap;
			// Starts from the i = 0 and i = 1 terms, 1 and lambda.
			logZ = Math.log(lambda + term); // 0 and 1 terms
			for (i = 2; i < 10000; i++)
			{
				// term is the log ratio of term i to term i − 1, so logTerm builds lambda^i /
				// (i!)^scale.
				term = lambdap - scale * Math.log(i);
				logTerm = logTerm + term;
				logZ = SpecialFunctions.logSumExp(logZ, logTerm);
				if (term < 0)
				{
					// Once terms shrink, the rest is bounded by a geometric series. change
					// estimates that tail relative to the running sum, and the loop stops below
					// 1e-10.
					double change = Math.exp(logTerm - logZ) / (1.0 - Math.exp(term));
					if (change < 1e-10)
					{
						break;
					}
				}
			}
			// If the loop ran all 10000 iterations and the mode lambda^(1/scale) exceeds 10, a
			// closed-form approximation replaces the partial sum.
			if ((i == 10000) && (Math.pow(lambda, 1.0 / scale) > 10.0))
			{
				// series did not converge: use an approximation for a large mode
				double mode = Math.pow(lambda, 1.0 / scale);
				logZ = scale * mode - ((scale - 1.0) / 2.0) / scale * Math.log(lambda) - (scale - 1.0) * 0.9189385332046728 - 0.5 * Math.log(scale);
			}
			return logZ;
		}
	}
	private boolean isTrivial()
	{
		// Mean 1 with scale 0 is the case logPmfValue answers directly with 0.
		return this.mean == 1.0 && this.scale == 0;
	}
	/** 
	 True if the mean is zero or the scale is positive infinity.
	*/
	private boolean isDegenerate()
	{
		// Either condition makes logPmfValue place all mass on a single value.
		return (this.mean == 0.0 || NetworkUtils.isPositiveInfinity(this.scale));
	}
}
