/*
 * Cross-validation test result carrying a fold's R squared with the weighted case count, mean and
 * variance of the actual values, which CrossValidation.combine needs to pool folds under
 * R_SQUARED; getValue and numericValue both return the R squared.
 */
package com.selreto.analysis;

public final class R2CrossValidationTestResult implements CrossValidationTestResult {

	public R2CrossValidationTestResult(double weightedCaseCount, double rSquared, double meanActual, double varianceActual) {
		this.weightedCaseCount = weightedCaseCount;
		this.rSquared = rSquared;
		this.meanActual = meanActual;
		this.varianceActual = varianceActual;
	}

	public R2CrossValidationTestResult(RegressionStatistics statistics) {
		if (statistics == null) {
            throw new NullPointerException("statistics");
        }
		this.weightedCaseCount = statistics.getSupport();
		this.rSquared = valueOrNaN(statistics.getRSquared());
		this.meanActual = valueOrNaN(statistics.getMeanActual());
		this.varianceActual = valueOrNaN(statistics.getVarianceActual());
	}	

	/**
	 * Null statistics become NaN, since the fields are primitive doubles.
	 */
	private static double valueOrNaN(Double value) {
		return value == null ? Double.NaN : value.doubleValue();
	}
	
	@Override
	public final Object getValue() {
		return rSquared;
	}	

	@Override
	public final double getWeightedCaseCount() {
		return weightedCaseCount;
	}
	
	/**
	 * Autoboxes rSquared, so this never returns null; a NaN R squared comes back as NaN.
	 */
	@Override
	public final Double numericValue() {
		return rSquared;
	}

	private double meanActual;

	public final double getMeanActual() {
		return meanActual;
	}	
	
	private double varianceActual;
	
	public final double getVarianceActual() {
		return varianceActual;
	}		
	
	private double weightedCaseCount;
	private double rSquared;
	
}
