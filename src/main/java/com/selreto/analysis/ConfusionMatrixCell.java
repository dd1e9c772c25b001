/*
 * Holds the values of one actual-versus-predicted cell. ConfusionMatrix.getCell fills it through
 * the package-private setters, and code outside this package can only read it.
 */
package com.selreto.analysis;

public final class ConfusionMatrixCell {

    public ConfusionMatrixCell() {
    }

    private double size;
    /**
     * The size of this region of this confusion matrix.
     */
    public double size() {
        return size;
    }
    void setSize(double value) {
        size = value;
    }

    private double probability;
    /**
     * The probability of this region relative to other regions
     */
    public double getProbability() {
        return probability;
    }
    void setProbability(double value) {
        probability = value;
    }

    /**
     * Null means the actual value's row was never seen or summed to zero; 0.0 means the row exists
     * but never had this prediction.
     */
    private Double probabilityGivenActual;
    /**
     * The probability of this region, given it has the actual value.
     * This will be null if no predictions for this actual value exist.
     */
    public Double getProbabilityGivenActual() {
        return probabilityGivenActual;
    }
    void setProbabilityGivenActual(Double value) {
        probabilityGivenActual = value;
    }

    /**
     * Null and 0.0 follow the same rule, applied to the predicted value's column.
     */
    private Double probabilityGivenPredicted;
    /**
     * The probability of this region, given it has the predicted value.
     * This will be null if no predictions for this predicted value exist.
     */
    public Double getProbabilityGivenPredicted() {
        return probabilityGivenPredicted;
    }
    void setProbabilityGivenPredicted(Double value) {
        probabilityGivenPredicted = value;
    }
}
