/*
 * Accumulates weighted running means and covariances for a fixed number of variables, one
 * observation at a time, without keeping the observations. addObservation updates every mean and
 * the lower triangle of the covariance matrix in a single pass. getCovariance mirrors the triangle
 * so that either index order works. Covariances are divided by the total weight, which makes them
 * population estimates.
 */
package com.selreto.learning.structure;

/**
 * Sufficient statistics for a multivariate Gaussian distribution.
 *
 */
final class GaussianSufficientStatistics implements SampleStatistics {
    public GaussianSufficientStatistics(int size){
        this.variableCount=size;

        // the symmetric covariance is stored in a triangular shaped backing matrix
        this.means=new double[size];
        // Row i holds i+1 entries, so 3 variables need 1+2+3 = 6 doubles instead of 9.
        this.covariance=new double[size][];
        this.deviations=new double[size];


        for(int i=0; i < size; ++i){
            this.covariance[i]=new double[i+1];
        }
    }

    /**
     * See {@link SampleStatistics#getMean(int)} for overridden documentation.
     */
    @Override
    public double getMean(int i){
        return this.means[i];
    }

    /**
     * See {@link SampleStatistics#getVariance(int)} for overridden documentation.
     */
    @Override
    public double getVariance(int i){
        double value=this.covariance[i][i];
        if(value < 0.0){
            return 0.0;
        }
        return value;
    }

    /**
     * See {@link SampleStatistics#getCovariance(int,int)} for overridden documentation.
     */
    @Override
    public double getCovariance(int a, int b){
        // Only the lower triangle exists, so the larger index picks the row: getCovariance(1,3)
        // reads covariance[3][1].
        if(a==b){
            return getVariance(a);
        }
        if(a>b){
            return this.covariance[a][b];
        }
        return this.covariance[b][a];
    }

    /**
     * A weighted incremental update. Each deviation d is taken from the old mean, the mean moves
     * by factorNew*d, and each covariance becomes factorOld*(old + factorNew*di*dj). Example with
     * weight 1 each: first x=1 gives factorNew=1 and factorOld=0, so the mean is 1 and the
     * variance 0; then x=3 gives d=2, mean 1+0.5*2=2 and variance 0.5*(0+0.5*2*2)=1, which is the
     * population variance of 1 and 3.
     */
    public void addObservation(double[] values, double inWeight){
        if(values.length !=this.variableCount){
            throw new IllegalArgumentException("Invalid array length");
        }
        // NaN fails the weight check below without returning, so it would otherwise spread NaN
        // through every mean and covariance.
        if(Double.isNaN(inWeight)){
            throw new IllegalArgumentException("value cannot be NaN");
        }
        if(inWeight <=0.0){
            return;
        }

        double newWeight=this.weight+inWeight;
        double factorNew=inWeight/newWeight;
        double factorOld= this.weight /newWeight;

        for(int i=0; i < this.variableCount; ++i){
            double xi=values[i];
            // Update means
            double d=this.deviations[i] =xi - this.means[i];
            this.means[i] +=factorNew*d;

            double d1=factorNew*d;

            for(int j=0; j < i+1; ++j){
                if(i==j){
                    this.covariance[i][i]=factorOld*(this.covariance[i][i] + d1*d);
                }  else {
                    // deviations[j] was set earlier in this same pass, before means[j] was
                    // updated, so cross terms also use the deviation from the old mean.
                    this.covariance[i][j]=factorOld*(this.covariance[i][j] + d1* this.deviations[j]);
                }
            }
        }
        this.weight=newWeight; // this update must happen after the computation of the deviations
    }




    /**
     * See {@link SampleStatistics#getLogTotalWeight()} for overridden documentation.
     */
    @Override
    public double getLogTotalWeight(){
        // Before any observation with positive weight the weight is 0, so this returns negative
        // infinity.
        return Math.log(this.weight);
    }

    /**
     * See {@link SampleStatistics#isValid()} for overridden documentation.
     */
    @Override
    public boolean isValid(){
        return this.weight > 0.0;
    }

    /**
     * See {@link SampleStatistics#getSize()} for overridden documentation.
     */
    @Override
    public int getSize(){
        return this.variableCount;
    }

    private double[] means;

    // lower triangular, indexed by [i][j] with j <= i
    private double[][] covariance;

    /**
     * Scratch buffer, overwritten on every call, that holds each variable's deviation from its old
     * mean for the current observation.
     */
    private double[] deviations;

    private double weight;

    private int variableCount;

    public final class XmlElements {
        public static final String GaussianStatistics="GaussianStatistics";

        public static final String SortedVariables="SortedVariables";

        public static final String VariableContext="VariableContext";
        public static final String Mean="Mean";
        public static final String MeanValue="MeanValue";
        public static final String Covariance="Covariance";
        public static final String CovarianceValue="CovarianceValue";
    }

    public final class XmlAttributes {
        public static final String Support="support";
        public static final String Variable="variable";

        public static final String Time="time";

        public static final String H="h";
        public static final String H1="h1";
        public static final String H2="h2";
        public static final String Value="value";
    }
}
