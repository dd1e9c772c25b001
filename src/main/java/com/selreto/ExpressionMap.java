/*
 * Read-only map from key to the DistributionExpression of one kind, built on AbstractMap over an
 * ExpressionEntrySet that shares the given tables map. get and containsKey go through
 * AbstractMap's linear scans of that entry set.
 */
package com.selreto;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"rawtypes", "unchecked"})
final class ExpressionMap extends AbstractMap<NodeDistributionKey, DistributionExpression>
{
    private AbstractMap<NodeDistributionKey, DistributionTables> entries;
    private ExpressionEntrySet entrySetView;
    
    public ExpressionMap(NodeDistributionExpressions nodeDistributions, AbstractMap<NodeDistributionKey, DistributionTables> entries, NodeDistributionKind kind)
    {
        this.entries = entries;
        this.entrySetView = new ExpressionEntrySet(this.entries, kind);
    }    

    @Override
    public final Set<Map.Entry<NodeDistributionKey, DistributionExpression>> entrySet() {
        return entrySetView;
    }
}
