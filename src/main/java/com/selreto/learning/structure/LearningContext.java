/*
 * Holds alpha and beta pseudo-counts, which start at 1.0 each. reset sets both to zero, and no
 * setter exists, so these are the only values they take.
 */
package com.selreto.learning.structure;

import com.selreto.learning.parameters.DiscretePriorMethod;

final class LearningContext
{
    private double alphaCount;

    public final double getAlphaCount()
    {
        return alphaCount;
    }

    private double betaCount;

    public final double getBetaCount()
    {
        return betaCount;
    }

    public final void reset()
    {
        alphaCount = 0.0;
        betaCount = 0.0;
    }

    LearningContext()
    {
        DiscretePriorMethod method = DiscretePriorMethod.UNIFORM;
        alphaCount = 1.0;
        betaCount = 1.0;
    }
}
