package com.selreto.analysis;

/**
 * Default implementation of a cross validation test result.
 */
public final class DefaultCrossValidationTestResult implements CrossValidationTestResult {

	public DefaultCrossValidationTestResult(double weightedCaseCount, Object value, Double numericValue) {
		this.weightedCaseCount = weightedCaseCount;
		this.value = value;		
		this.numericValue = numericValue;
	}
	
	private double weightedCaseCount;
	 // The weighted count associated with the model predictions on the data on which the model was tested. This is used to
	 // combine tests.
	@Override
	public final double getWeightedCaseCount() {
		return weightedCaseCount;
	}
	
	public final void setWeightedCaseCount(double value) {
		weightedCaseCount = value;
	}
	
	private Object value;
	//The result of the test. This should be an immutable object so that the test result can be reused in other tests later.
	@Override
	public final Object getValue() {
		return value;
	}
	
	public final void setValue(Object value) {
		this.value = value;
	}

	@Override
	public final Double numericValue() {
		return this.numericValue;
	}
	
	private Double numericValue;	
	
}
