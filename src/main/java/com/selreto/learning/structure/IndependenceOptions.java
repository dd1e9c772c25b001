/*
 * Holds settings for independence testing: a significance level, a correlation method fixed at
 * Pearson linear correlation with no setter, and a package-private mutual-information flag.
 */
package com.selreto.learning.structure;

public final class IndependenceOptions {

    private double significanceLevel = 0.05D;
    private PartialCorrelations.Method method = PartialCorrelations.Method.PEARSON_LINEAR_CORRELATION;
    private boolean mutualInformation = false;

    final PartialCorrelations.Method getMethod() {
        return method;
    }

    final boolean isMutualInformation() {
        return mutualInformation;
    }

    final void setMutualInformation(boolean value) {
        mutualInformation  = value;
    }

    public final double getSignificanceLevel() {
        return significanceLevel;
    }

    /**
     * Accepts only values strictly between 0 and 1. The range checks come before the equality
     * shortcut, so 0.05 is kept while 0 or 1 throws.
     */
    public final void setSignificanceLevel(double value) {
        if (value <= 0) {
            throw new IllegalArgumentException("value: Value must be positive");
        }
        if (value >= 1) {
            throw new IllegalArgumentException("value: Value must be less than 1");
        }
        if (significanceLevel == value) {
            return;
        }
        this.significanceLevel = value;
    }
}
