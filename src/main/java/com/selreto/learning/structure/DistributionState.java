/*
 * Bag of public, mutable working fields for one distribution whose statistics ParameterEstimator
 * gathers from data. Nothing here initialises or checks them, so each starts null or zero until a
 * caller fills it. distribution holds the counts (its table) and, for a CLGaussian, statistics
 * holds one set of Gaussian moments per discrete row. jointStatistics/jointDistribution are the
 * optional joint Gaussian over the continuous variables and one indicator variable per discrete
 * state (design is one case of it; designOffsets gives the first indicator of each discrete
 * variable and continuousDesignIndices the place of each continuous head). total is the weighted
 * case count before priors; error is set when the estimation failed.
 */
package com.selreto.learning.structure;

import com.selreto.CLGaussian;
import com.selreto.Distribution;

final class DistributionState
{
    public Distribution distribution;
    public int[] stateRepeats;
    public Integer[] variableIndices;

    public GaussianSufficientStatistics[] statistics;

    public GaussianSufficientStatistics jointStatistics;

    public Integer[] continuousVariableIndices;
    public double[] design;

    public double[] continuousValues;

    public int[] designOffsets;
    public int[] continuousDesignIndices;

    public CLGaussian jointDistribution;

    public Double total;

    public Exception error;
}
