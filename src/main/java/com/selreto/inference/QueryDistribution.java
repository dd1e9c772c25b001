/*
 * Wraps a network Distribution with the settings that say whether and how a query should compute
 * it, plus slots that receive the results. The settings are the enabled flag, the distance method,
 * the comparison mode and whether to compute a log likelihood for this distribution alone. The
 * results are the log likelihood and the distance, held as nullable Doubles that stay null until
 * set. Every setter compares before assigning and returns early when the value is unchanged.
 */
package com.selreto.inference;

import com.selreto.Distribution;

/**
 A distribution for a query.
 <para>Specify a distribution to control whether to compute a distribution for a network, as well
 as how to compute the distribution. Distributions can be optionally compared to
 one another by specifying their comparison type.</para>
*/
public final class QueryDistribution
{
    /**
     * Required and fixed after construction: it has no setter, and toString delegates to it.
     */
    private Distribution distribution;
    private boolean isEnabled;
    private QueryDistance queryDistance;
    private QueryComparison comparison;
    private boolean queryLogLikelihood;
    private Double logLikelihood;
    private Double distance;

    /**
     Initialise this distribution.
     @param distribution A distribution.
    */
    public QueryDistribution(Distribution distribution)
    {
        // Enabled by default.
        this(distribution, true);
    }

    /**
     Initialise this distribution.
     @param distribution A distribution.
     @param isEnabled If set to true then compute the output for this query, otherwise not.
    */
    public QueryDistribution(Distribution distribution, boolean isEnabled)
    {
        // A null distribution is rejected at once, so getDistribution and toString never see null.
        if (distribution == null)
            throw new NullPointerException("distribution");

        this.distribution = distribution;
        this.isEnabled = isEnabled;

        // Comparison and distance both default to NONE, queryLogLikelihood defaults to false, and
        // the result slots start as null.
        this.comparison = QueryComparison.NONE;
        this.queryDistance = QueryDistance.NONE;
    }

    /**
     Gets method to use to calculate how close a distribution is to another distribution.
     <para>By default the distance is not calculated.</para>
     @return The method to use for the distance measure.
    */
    public final QueryDistance getQueryDistance()
    {
        return queryDistance;
    }

    /**
     Sets method to use to calculate how close a distribution is to another distribution.
     <para>By default the distance is not calculated.</para>
    */
    public final void setQueryDistance(QueryDistance value)
    {
        if (queryDistance == value)
            return;

        queryDistance = value;
    }

    /**
     Gets the comparison to use for optional calculation of the difference between this distribution and 
     another distribution.
     <para>By default this property is [QueryComparison.NONE].</para>
    */
    public final QueryComparison getComparison()
    {
        return comparison;
    }

    /**
     Sets the comparison to use for optional calculation of the difference between this distribution and 
     another distribution.
     <para>By default this property is [QueryComparison.NONE].</para>
    */
    public final void setComparison(QueryComparison value)
    {
        if (comparison == value)
            return;

        this.comparison = value;
    }

    /**
     Gets a value indicating whether to compute the log likelihood of the query evidence
     for this specific distribution.
     @return If true then compute log likelihood.
    */
    public final boolean getQueryLogLikelihood()
    {
        return queryLogLikelihood;
    }

    /**
     Sets a value indicating whether to compute the log likelihood of the query evidence
     for this specific distribution.
    */
    public final void setQueryLogLikelihood(boolean value)
    {
        if (queryLogLikelihood == value)
            return;

        queryLogLikelihood = value;
    }

    /**
     Gets the log likelihood for the query.
     @return The log likelihood.
    */
    public final Double getLogLikelihood()
    {
        return logLikelihood;
    }

    /**
     Sets the log likelihood for the query.
    */
    public final void setLogLikelihood(Double value)
    {
        // Null-aware change check. Null to null returns early, and null to a value assigns it.
        // Otherwise Double.equals decides, and because it compares bit patterns, NaN matches NaN
        // while 0.0 does not match -0.0.
        if (logLikelihood == null)
        {
            if (value == null)
                return;
        }
        else if (logLikelihood.equals(value))
            return;

        logLikelihood = value;
    }

    /**
     Gets the distance of this distribution to another distribution, computed using the specified method.
     @return The distance.
    */
    public final Double getDistance()
    {
        return distance;
    }

    /**
     Sets the distance of this distribution to another distribution, computed using the specified method.
    */
    public final void setDistance(Double value)
    {
        // Same null-aware change check as setLogLikelihood.
        if (distance == null)
        {
            if (value == null)
                return;
        }
        else if (distance.equals(value))
            return;

        distance = value;
    }

    /**
     Gets a value indicating whether compute a distribution for this query.
     @return If true then compute a distribution for this distribution.
    */
    public final boolean getIsEnabled()
    {
        return isEnabled;
    }

    /**
     Sets a value indicating whether compute a distribution for this query.
    */
    public final void setIsEnabled(boolean value)
    {
        // Disabling only flips the flag; any stored log likelihood or distance is kept.
        if (isEnabled == value)
            return;

        isEnabled = value;
    }

    /**
     Gets the underlying distribution.
     @return The distribution.
    */
    public final Distribution getDistribution()
    {
        return distribution;
    }

    @Override
    public final String toString()
    {
        // Uses the distribution's own text, so two query distributions for the same distribution
        // print alike whatever their settings.
        return distribution.toString();
    }
}
