/*
 * Bag of public, mutable working fields for one distribution. Nothing here initialises or checks
 * them, so each starts null or zero until a caller fills it.
 */
package com.selreto.learning.structure;

import com.selreto.CLGaussian;
import com.selreto.Distribution;

final class DistributionState
{
    public Distribution distribution;
    public int[] parentStates;
    public Integer[] parentIndexes;

    public GaussianSufficientStatistics[] stats;

    public GaussianSufficientStatistics totalStats;

    public Integer[] childIndexes;
    public double[] weights;

    public double[] means;

    public int[] sampleCounts;
    public int[] missingCounts;

    public CLGaussian gaussian;

    public Double logLikelihood;
}
