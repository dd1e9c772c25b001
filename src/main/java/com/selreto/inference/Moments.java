/*
 * Accumulates weighted means and a lower-triangular covariance matrix for vectors added one at a
 * time with log-scale weights, and exposes them through GaussianStatistics. add merges the new
 * weight into the total in log space, moves each mean toward the vector by the new weight's share,
 * and rescales the covariances by the old total's share.
 */
package com.selreto.inference;

// accumulates weighted means and covariances incrementally

final class Moments implements GaussianStatistics {
    
    private double[] means;
    private double[][] covariances;
    private double[] deltas;
    
    /**
     * Negative infinity stands for zero total weight; on the first add with a finite weight,
     * currentFactor is exp of negative infinity, which is 0, so the covariances start from zero.
     */
    private double logScale = Double.NEGATIVE_INFINITY;
    
    private int size;
    
    public Moments(int size) {
        
        this.size = size;
        this.means = new double[size];
        this.covariances = new double[size][];
        this.deltas = new double[size];

        for (int i = 0; i < size; i++)
        {
            // Row i holds columns 0..i, so entry (i, j) with j <= i is covariances[i][j]; size 3
            // needs 1 + 2 + 3 = 6 doubles.
            covariances[i] = new double[i + 1]; // use a packed triangular storage 
        }
    }

    @Override
    public final double getMean(int row) {
       
        return this.means[row];
    }
        
    @Override
    public final boolean isFinite() {
        return !EvidenceScope.isNegativeInfinity(this.logScale);
    }
        
    @Override
    public final double getVariance(int row) {
        
        // must be non-negative
        double variance = covariances[row][row];
        if (variance < 0) {
            // replace small -ve with 0
            
           variance = 0;
        }
        return variance;
    }
    
    @Override
    public final double getCovariance(int index1, int index2) {
        
        // Upper-triangle requests read the mirrored lower entry, so (0, 2) returns
        // covariances[2][0].
        if (index1 == index2) {
            
            return getVariance(index1);
        }
        else if (index1 > index2) {
            
            return covariances[index1][index2];
        }

        return covariances[index2][index1];
    }
    
    public final void add(double[] vector, double logScale) {
        
        if (vector.length != this.size) {
            throw new IllegalArgumentException("Invalid array length");
        }
 
        if (Double.isNaN(logScale)) {
            throw new IllegalArgumentException("value cannot be NaN");
        }
        
        // newFactor is the new vector's share of the total weight and currentFactor the old
        // total's share; with equal weights both are 0.5, so each mean moves halfway to the
        // vector.
        double newLogScale = EvidenceScope.logSumExp(this.logScale, logScale);
        
        double newFactor = Math.exp(logScale - newLogScale); // >= 0
        
        double currentFactor = Math.exp(this.logScale - newLogScale); // >= 0
        
        for (int i = 0; i < this.size; i++) {
            
            double delta = vector[i] - this.means[i];
            // Deltas are taken from the means before this update, and deltas[j] for j < i is
            // already set when row i uses it.
            this.deltas[i] = delta;
                        
            // mean:
            
            this.means[i] = this.means[i] + (newFactor * delta); 

            // covariance:
            
            double term = newFactor * delta;
                        
            // diagonal:
            
            covariances[i][i] = currentFactor * (covariances[i][i] + term * delta);
                
            // off diagonal:
                                    
            for (int j = 0; j < i; j++) {
                
                // Each entry becomes currentFactor * (old + newFactor * delta_i * delta_j); with
                // both factors 0.5, old 0 and deltas 2 and 4 this gives 0.5 * (0 + 0.5 * 2 * 4) =
                // 2.
                this.covariances[i][j] = currentFactor * (this.covariances[i][j] + (term * this.deltas[j]));
            }

            
        }
        
        this.logScale = newLogScale;
    }
    
    @Override
    public final double getLogScale() {
        return this.logScale;
    }
    
    @Override
    public final int getSize() {
        return this.size;
    }
}
