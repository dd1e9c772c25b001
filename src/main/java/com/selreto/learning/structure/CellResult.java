/*
 * Immutable triple of a DistributionState, a boolean flag and a double score, fixed at
 * construction. The state is kept by reference, so later changes to its public fields show through
 * getStatistics.
 */
package com.selreto.learning.structure;

final class CellResult
{
    public CellResult(DistributionState statistics, boolean flagged, double score)
    {
        this.statistics = statistics;
        this.flagged = flagged;
        this.score = score;
    }

    private DistributionState statistics;

    public final DistributionState getStatistics()
    {
        return statistics;
    }

    private boolean flagged;

    public final boolean isFlagged()
    {
        return flagged;
    }

    private double score;

    public final double getScore()
    {
        return score;
    }
}
