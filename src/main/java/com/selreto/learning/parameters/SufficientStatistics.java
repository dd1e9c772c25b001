/*
 * Read-only access to weighted Gaussian sufficient statistics: the mean, variance and covariance
 * of each variable by index, the log of the total support, whether any support was seen, and the
 * variable count.
 */
package com.selreto.learning.parameters;

/*package*/interface SufficientStatistics
{
	double getMean(int index);

	double getVariance(int index);

	double getCovariance(int index, int offset);

	double getLogSupport();

	boolean hasSupport();

	int getVariableCount();
}
