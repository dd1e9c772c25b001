/*
 * Computes the binomial probability mass in log space. LogPmf validates the counts, builds a
 * private instance that holds the trial count and the success probability as log-odds, then
 * applies the log-gamma formula. Pmf exponentiates that result.
 */
package com.selreto;

@ExpressionTypePresent
final class Binomial {

	@ExpressionMemberPresent
	public static double Pmf(int successCount, int trialCount, double probSuccess) {
		return Math.exp(LogPmf(successCount, trialCount, probSuccess));
	}

	@ExpressionMemberPresent
	public static double LogPmf(int successCount, int trialCount, double probSuccess) {
		if (successCount < 0) {
			throw new IllegalArgumentException("successCount: Success count cannot be negative.");
		}
		if (successCount > trialCount) {
			throw new IllegalArgumentException("Success count cannot be greater than the trial count.");
		}
		Binomial dist = new Binomial(trialCount, probSuccess);
		double logQ;
		if (successCount < 0 || successCount > dist.trials) {
			logQ = Double.NEGATIVE_INFINITY;
		} else if (Double.isInfinite(dist.logProbSuccess) || Double.isInfinite(dist.successCoefficient) || Double.isInfinite(dist.failureCoefficient)) {
			// Log space calculations are not valid for a success probability of 0 or 1
			int max = NetworkUtils.isPositiveInfinity(dist.logProbSuccess) ? dist.trials : NetworkUtils.isNegativeInfinity(dist.logProbSuccess) ? 0 : (int)Math.round(SpecialFunctions.logistic(dist.logProbSuccess) * (double)dist.trials);
			// A success probability of 0 gives a logit of negative infinity, so only count 0 has
			// mass. A probability of 1 gives positive infinity, so only count trials has mass.
			// Example: with trials 5 and p 1, count 5 yields log 1 = 0 and count 3 yields negative
			// infinity.
			if (successCount == max) {
				// The only possible count
				logQ = Math.log(1.0);
			} else {
				// Any other count is impossible
				logQ = Math.log(0.0);
			}
		} else {
			// This is log C(n,k) + k·logit(p) + n·log(1−p), because logLogistic(−logit p) is
			// log(1−p). It equals the log binomial coefficient plus k log p + (n−k) log(1−p).
			logQ = (SpecialFunctions.logGamma(dist.trials + 1) - (dist.successCoefficient) * SpecialFunctions.logGamma(successCount + 1) - (dist.failureCoefficient) * SpecialFunctions.logGamma(dist.trials - successCount + 1)) + successCount * (dist.logProbSuccess) + dist.trials
					* SpecialFunctions.logLogistic(-dist.logProbSuccess);
		}
		return logQ;
	}

	private int trials;

	private double successCoefficient;

	private double failureCoefficient;

	private double logProbSuccess;

	private Binomial(int numTrials, double success) {
		// Trial counts below one are rejected, so trialCount 0 fails even when successCount is 0.
		if (numTrials <= 0) {
			throw new IllegalArgumentException("Trial count cannot be less than one.");
		}
		if (success < 0) {
			throw new IllegalArgumentException("Probability of success cannot be negative.");
		}
		if (success > 1) {
			throw new IllegalArgumentException("Probability of success cannot be greater than 1.");
		}		
		trials = numTrials;
		logProbSuccess = SpecialFunctions.logit(success);
		successCoefficient = 1.0;
		failureCoefficient = 1.0;
	}
}
