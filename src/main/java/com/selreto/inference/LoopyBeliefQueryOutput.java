/*
 * Carries the results of one loopy belief query: the iteration count, plus the log likelihood and
 * conflict as nullable Doubles, where null means no value has been set.
 */
package com.selreto.inference;

/**
 The output from a loopy belief query.
*/
public final class LoopyBeliefQueryOutput
    implements QueryOutput
{
    private int iterations;
    private Double logLikelihood;
    private Double conflict;

    /**
     The number of iterations.
    */
    public final int getIterations()
    {
        return iterations;
    }

    /**
     * Package-private, so only code in this package records the iteration count.
     */
    final void setIterations(int value)
    {
        iterations = value;
    }

    @Override
    public final Double getLogLikelihood()
    {
        return logLikelihood;
    }

    @Override
    public final void setLogLikelihood(Double value)
    {
        logLikelihood = value;
    }

    @Override
    public final Double getConflict()
    {
        return conflict;
    }

    @Override
    public final void setConflict(Double value)
    {
        conflict = value;
    }

    @Override
    public final void reset()
    {
        // Only the nullable results are cleared; the iteration count keeps its last value.
        logLikelihood = null;
        conflict = null;
    }
}
