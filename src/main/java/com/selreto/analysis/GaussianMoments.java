/*
 * Keeps running weighted means and covariances of fixed-length vectors, updated one vector at a
 * time with weights given as logarithms. addWeighted rescales the old moments by their share of
 * the new total and folds in the new vector's deviation, so no samples are stored. Covariances are
 * held as a lower triangle and read symmetrically through covariance, while variance clips
 * negative rounding results to zero. A nested Point type and trapezoidArea integrate a sorted
 * sequence of points.
 */
package com.selreto.analysis;

class GaussianMoments implements GaussianMomentSource {
    
    /**
     * Equality compares both coordinates exactly, and hashCode hashes their sum, so equal points
     * always hash alike.
     */
    static final class Point {
        public double abscissa;
        public double ordinate;
        
        public Point(double abscissa, double ordinate) {
            this.abscissa = abscissa;
            this.ordinate = ordinate;
        }
        
        @Override
        public final boolean equals(Object obj) {
            if (!(obj instanceof Point))
                return false;

            Point other = (Point)obj;
            if(this.abscissa == other.abscissa && this.ordinate == other.ordinate) {
                return true;
            }

            return false;
        }

        @Override
        public final int hashCode() {
            long hash = Double.doubleToLongBits(this.abscissa + this.ordinate);
            return (int)(hash ^ (hash >>> 32));
        }
        
    }
    
    /**
     * Sums the trapezoids between consecutive points, which must be in ascending x; fewer than two
     * points is an error. Example: (0,0), (1,2), (3,2) gives 1*1 + 2*2 = 5.
     */
    static double trapezoidArea(Iterable<Point> points) {
        
        Double x0 = null;
        Double y0 = null;
        
        int i = 0;
        
        double sum = 0;
        
        for(Point point : points) {
            
            double x = point.abscissa;
            double y = point.ordinate;
            
            if(x0 != null) {
                
                if(x < x0) {
                    throw new IllegalArgumentException("Values must be sorted by x");
                }
                
                double ya = (y+y0) /2;
                double dx = x-x0;
                sum += dx*ya;
            }
            
            x0 = x;
            y0 = y;
            
            i++;
        }
        
        if(i < 2) {
            throw new IllegalStateException();
        }
        
        return sum;
        
    }
    
    /**
     * Log of the total weight added so far; it stays -Infinity until the first vector, so
     * hasWeight is false until then.
     */
    private double logTotalWeight = Double.NEGATIVE_INFINITY;
    private int size;
    private double[] mean;
    private double[][] covariance; // lower triangle
    
    public GaussianMoments(int size) {
        this.size = size;
        mean = new double[size];
        covariance = new double[size][];
        
        scratch = new double[size];
        
        // Row i holds i+1 entries, for columns 0 to i.
        for(int i=0; i<size; i++) {
            covariance[i] = new double[i+1];
        }
    }
    
    @Override
    public double mean(int i) {
        return mean[i];   
    }
    
    @Override
    public boolean hasWeight() {
        return !InformationMeasures.isNegativeInfinity(logTotalWeight);
    }
    
    @Override
    public double variance(int i) {        
        // clip to zero. We can get very small negative values
        double value = covariance[i][i];
        if(value < 0) {
            return 0;
        }
        return value;
    }
    
    @Override
    public double covariance(int row, int col) {
        // Either order of indices reads the same stored lower-triangle entry.
        if(row == col)
            return variance(row);
        if(row > col)
            return this.covariance[row][col];
        return this.covariance[col][row];
    }

    /**
     * Holds this update's deviations from the old means, which the off-diagonal terms need after
     * mean[j] has already moved.
     */
    private double[] scratch;
    
    /**
     * Adds one vector with weight exp(logWeight); wi is its share of the new total and wj the old
     * share, and each covariance becomes wj*(old + wi*delta_i*delta_j). Example: values 0 then 2
     * with equal weights give wi of 1 then 0.5, a mean of 1 and a variance of 0.5*(0 + 0.5*2*2) =
     * 1.
     */
    public void addWeighted(double[] values, double logWeight) {
        if(values.length != size)
            throw new IllegalArgumentException("Invalid array length");
        
        if(Double.isNaN(logWeight)) {
            throw new IllegalArgumentException("value cannot be NaN");
        }
        
        double newLogSum = InformationMeasures.logSumExp(logTotalWeight, logWeight);
        
        double delta;
        
        double wi = Math.exp(logWeight - newLogSum);        
        double wj = Math.exp(logTotalWeight - newLogSum);
        
        double nta;
        
        for(int i=0; i<size; i++) {
            delta = values[i] - mean[i];
            // The deviation is taken before the mean moves, as the update formula requires.
            scratch[i] = delta;
            mean[i] += wi*delta;
            
            nta = delta*wi;
            
            // assume symmetric so only lower triangle
            covariance[i][i] = wj*(covariance[i][i] + nta*delta);

            for(int j=0; j<i; j++) {
                covariance[i][j] = wj*(covariance[i][j] + nta*scratch[j]);
            }
            
        }
        
        
            
        logTotalWeight = newLogSum;
        
    }
    
    @Override
    public double logTotalWeight() {
        return logTotalWeight;
    }

    @Override
    public int size() {
        return size;
    }
    
}
