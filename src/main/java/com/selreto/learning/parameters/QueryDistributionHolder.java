package com.selreto.learning.parameters;

import com.selreto.inference.QueryDistribution;

/**
 * Defines a class grouping a {@link QueryDistribution} with a count.
 * 
 *
 */
final class QueryDistributionHolder
{
    private QueryDistribution distribution;
    public int count;
    
    public QueryDistributionHolder(QueryDistribution distribution)
    {
        this.distribution = distribution;
    }
    
    public final QueryDistribution getDistribution()
    {
        return distribution;
    }
}
