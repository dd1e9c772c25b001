/*
 * Immutable triple of a DistributionState, whether a ridge was added to a Gaussian row and the
 * ridge added to the joint Gaussian, fixed at construction. The state is kept by reference, so later changes to its public fields show through
 * getStatistics.
 */
package com.selreto.learning.structure;

final class CellResult
{
    public CellResult(DistributionState statistics, boolean ridgeAdded, double jointRidge)
    {
        this.statistics = statistics;
        this.ridgeAdded = ridgeAdded;
        this.jointRidge = jointRidge;
    }

    private DistributionState statistics;

    public final DistributionState getStatistics()
    {
        return statistics;
    }

    private boolean ridgeAdded;

    public final boolean isRidgeAdded()
    {
        return ridgeAdded;
    }

    private double jointRidge;

    public final double getJointRidge()
    {
        return jointRidge;
    }
}
