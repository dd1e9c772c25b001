/*
 * Holds one test result: a weighted case count, a value of any type, and a numeric form of that
 * value that may be null. The count and value have setters, but the numeric form is set only in
 * the constructor, so setValue leaves numericValue as it was.
 */
package com.selreto.data;

public final class DefaultCrossValidationTestResult implements CrossValidationTestResult {

    private double weightedCaseCount;
    private Object value;
    /**
     * Boxed, so it can be null when no numeric form was given.
     */
    private Double numericValue;

    public DefaultCrossValidationTestResult(double weightedCaseCount, Object value, Double numericValue) {

        this.weightedCaseCount = weightedCaseCount;
        this.value = value;
        this.numericValue = numericValue;
    }

    @Override
    public double getWeightedCaseCount() {
        return this.weightedCaseCount;
    }

    public void setWeightedCaseCount(double value) {
        this.weightedCaseCount = value;
    }

    @Override
    public Object getValue() {
        return this.value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public Double numericValue() {
        return this.numericValue;
    }
}
