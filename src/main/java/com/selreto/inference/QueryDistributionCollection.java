/*
 * A list of query distributions with one extra add overload that wraps a Distribution and returns
 * the new wrapper, unlike List.add, which returns a boolean.
 */
package com.selreto.inference;

import com.selreto.Distribution;

import java.util.List;

public interface QueryDistributionCollection
    extends List<QueryDistribution>
{
    /**
     Adds a new query distribution for the specified distribution.
     @param distribution The distribution to add to this query.
     @return The new query distribution.
    */
    QueryDistribution add(Distribution distribution);
}
