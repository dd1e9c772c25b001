/*
 * Holds the prior pseudo-counts used when parameters are estimated from data: alpha (getPriors,
 * added over a discrete table) and beta (getGaussianPriors, spread over the rows of a Gaussian),
 * which start at 1.0 each; initialize sets both to zero, as the independence tests need raw counts.
 * getVariancePriorCount is the prior count with which a variance is shrunk towards the pooled
 * variance when a conditional Gaussian cannot be formed.
 */
package com.selreto.learning.structure;

import com.selreto.learning.parameters.DiscretePriorMethod;

final class LearningContext
{
    private double alphaCount;

    public final double getPriors()
    {
        return alphaCount;
    }

    private double betaCount;

    public final double getGaussianPriors()
    {
        return betaCount;
    }

    public final void initialize()
    {
        alphaCount = 0.0;
        betaCount = 0.0;
    }

    private double variancePriorCount;

    public final double getVariancePriorCount()
    {
        return variancePriorCount;
    }

    LearningContext()
    {
        DiscretePriorMethod method = DiscretePriorMethod.UNIFORM;
        alphaCount = 1.0;
        betaCount = 1.0;
        variancePriorCount = 1.0;
    }
}
