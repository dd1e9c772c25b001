/*
 * Holds two maps keyed by NodeDistributionKind, one for distributions and one for distribution
 * expressions, both created empty.
 */
package com.selreto;

import java.util.HashMap;

final class DistributionTables {

    public HashMap<NodeDistributionKind, Distribution> distributions;

    /**
     * Nothing here keeps this map's keys in step with distributions.
     */
    public HashMap<NodeDistributionKind, DistributionExpression> distributionExpressions;

    public DistributionTables()
    {
        this.distributions = new HashMap<NodeDistributionKind, Distribution>();
        this.distributionExpressions = new HashMap<NodeDistributionKind, DistributionExpression>();
    }
}
