/*
 * Tests whether head variables x and y of a CLGaussian are independent given the remaining head
 * variables, by turning their partial correlation into a two-tailed p-value. computeTest can first
 * compute conditional mutual information, then divides the Gaussian by its marginal over the
 * conditioning set, reads the variances and covariance of x and y, and applies the t-test or
 * Fisher's Z test chosen in the options. The mutual information value s is passed unchanged into
 * the result.
 */
package com.selreto.learning.structure;

import com.selreto.CLGaussian;
import com.selreto.Table;
import com.selreto.VariableContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Computes Pearson correlation.
 */
class PartialCorrelations
{
	public static TestResultBase computeTest(IndependenceStatement item, CLGaussian gaussian, int x, int y, double cases, IndependenceOptions options, Boolean ridgeAdded)
	{
		if (item == null)
		{
			throw new NullPointerException();
		}

		// A table with any sorted variables, or any continuous tail, throws before any work is
		// done.
		if (gaussian.getTable().getSortedVariables().size() > 0) {
			throw new UnsupportedOperationException();
		}

		if (gaussian.getSortedContinuousTail().size() > 0) {
			throw new IllegalStateException();
		}

		Double s = null;

		// s stays null unless mutual information is requested; here x and y index all sorted
		// variables, and every other variable goes into z.
		if (options.isMutualInformation()) {
			// all variables other than x and y
			List<VariableContext> z = new ArrayList<VariableContext>();
			for (int i = 0; i < gaussian.getSortedVariables().size(); i++)
			{
				if (i != x && i != y)
				{
					z.add(gaussian.getSortedVariables().get(i));
				}
			}

			s = Combinations.conditionalMutualInformation(
				gaussian,
				Arrays.asList(gaussian.getSortedVariables().get(x)),
				Arrays.asList(gaussian.getSortedVariables().get(y)),
				z, false
				);

		}

		List<VariableContext> headZ = new ArrayList<VariableContext>();

		for (int i = 0; i < gaussian.getSortedContinuousHead().size(); i++)
		{
			if (i != x && i != y)
			{
				headZ.add(gaussian.getSortedContinuousHead().get(i));
			}
		}


		CLGaussian marginalZ = new CLGaussian(headZ);
		marginalZ.marginalize(gaussian);

		// Dividing the joint by the marginal over Z leaves x and y conditioned on Z, so the
		// variances and covariance read next are partial ones.
		CLGaussian pcj = gaussian.divide(marginalZ);

		int xHead = pcj.getSortedContinuousHead().indexOf(gaussian.getSortedContinuousHead().get(x), false);
		int yHead = pcj.getSortedContinuousHead().indexOf(gaussian.getSortedContinuousHead().get(y), false);

		double vx = pcj.getVariance(0, xHead);
		double vy = pcj.getVariance(0, yHead);

		double covxy = pcj.getCovariance(0, xHead, yHead);

		double correlation;

		// a negative variance gives a zero correlation
		if (vx < 0 || vy < 0)
		{
			correlation = 0;
		}
		else
		{
			double sx = Math.sqrt(vx);
			double sy = Math.sqrt(vy);
			// A null ridgeAdded counts as false, leaving only the 1e-7 cut-off; with a ridge, any
			// |cov| below 0.01 gives zero.
			if (ridgeAdded != null && ridgeAdded && Math.abs(covxy) < 0.01)
			{
				// small covariance after a ridge was added is treated as zero correlation
				correlation = 0.0;
			}
			else if (Math.abs(covxy) < 1e-7)
			{
				// covariance near zero
				correlation = 0.0;
			}
			else
			{
				double k;

				if ((k = sx * sy) == 0)
				{
					// zero denominator
					correlation = 0;
				}
				else
				{
					// compute pearson linear correlation coefficient
					double r = covxy / k;

					// Rounding can push r past ±1; 1.02 becomes 1, keeping 1 - p*p and the
					// logarithm arguments non-negative.
					if (r < -1)
					{
						// truncate to -1
						correlation = -1;
					}
					else if (r > 1)
					{
						// truncate to 1
						correlation = 1;
					}
					else
					{
						correlation = r;
					}
				}
			}
		}


		if (Double.isNaN(correlation)) {
			throw new IllegalStateException("NaN detected");
		}

		int order = item.getConditioning().size();
		double dof;
		double stat;
		double pvalue;

		switch (options.getMethod()) {
		case PEARSON_LINEAR_CORRELATION:
			// Example: 100 cases, 1 conditioning variable gives dof 97, and correlation 0.6 gives
			// stat 0.6/0.8 × √97 ≈ 7.39; 3 cases with 1 variable floor to dof 1.
			dof = Math.max(1, cases - order - 2);

			double p = correlation;

			// At correlation ±1 the divisor is zero, so stat is infinite rather than NaN and
			// passes the check below.
			stat = p / Math.sqrt(1.0 - p * p);
			stat = stat * Math.sqrt(dof);

			StudentTDistribution t = new StudentTDistribution(dof);

			if (Double.isNaN(stat)) {
				throw new IllegalArgumentException("NaN detected");
			}

			// two-tailed
			pvalue = 2.0 * t.studentTCdf(-Math.abs(stat));

			return new PearsonResult(item, correlation, dof, pvalue, stat, s);
		case FISHER_Z_TEST:
			p = correlation;
			// Example: p = 0.6, 100 cases, order 1 gives z = 0.5·ln 4 ≈ 0.693, dof 96 and stat ≈
			// 6.79.
			double z = 0.5 * (Math.log(p + 1) - Math.log(1 - p));
			dof = Math.max(1, cases - order - 3);
			stat = z * Math.sqrt(dof);
			pvalue = 2.0 * (new NormalCdf(0.0, 1.0)).survival(Math.abs(stat));
			return new FisherZResult(item, correlation, dof, pvalue, stat, s);

		default:
			throw new UnsupportedOperationException();
		}
	}

	public static enum Method
	{
		/**
		 * Uses Fisher's Z-transform.
		 */
		FISHER_Z_TEST,

		/**
		 * Uses Pearson's linear correlation and a t-distribution.
		 */
		PEARSON_LINEAR_CORRELATION
	}

	static class TestResultBase extends IndependenceResult
	{
		public TestResultBase(IndependenceStatement item, double correlation, double dof, double pvalue, Double s)
		{
			super(item, pvalue, s);

		}
	}

	static final class FisherZResult extends TestResultBase
	{
		public FisherZResult(IndependenceStatement item, double correlation, double dof, double pvalue, double stat, Double s)
		{
			super(item, correlation, dof, pvalue, s);
		}
	}

	static final class PearsonResult extends TestResultBase
	{
		public PearsonResult(IndependenceStatement item, double correlation, double dof, double pvalue, double stat, Double s)
		{
			super(item, correlation, dof, pvalue, s);
		}
	}

	public double valueAt(int index)
	{
		return ((Table) null).get(index);
	}

	public double defaultValue()
	{
		return 0.0;
	}
}
