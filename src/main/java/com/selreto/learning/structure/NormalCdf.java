/*
 * Evaluates the upper-tail probability of a normal distribution with a given mean and standard
 * deviation, using the ErrorFunction helpers.
 */
package com.selreto.learning.structure;

final class NormalCdf {

    private double mean;
    private double stdDev;

    private static final double SQRT2 = Math.sqrt(2.0d);

    
    public NormalCdf(double mean, double stdDev) {
        
        this.mean = mean;     // Mean of the distribution
        this.stdDev = stdDev; // Standard deviation of the distribution

    }

    public final double survival(double value) {

        double normalisedValue = (value - this.mean) / this.stdDev;
        double negatedValue = -normalisedValue;

        // Values above the mean use erfc directly rather than 1 + erf of a negative argument; at
        // the mean the second branch gives 0.5 · (1 + erf(0)).
        if (negatedValue < 0.0)
        {
            return 0.5 * ErrorFunction.erfc(-negatedValue / SQRT2);
        }

        return 0.5 * (1.0 + ErrorFunction.erf(negatedValue / SQRT2));
    }
}
