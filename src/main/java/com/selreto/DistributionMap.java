/*
 * Read-only map from key to the Distribution of one kind, built on AbstractMap over a
 * DistributionEntrySet that shares the given tables map. Lookups such as get and containsKey use
 * AbstractMap's linear scans of that entry set.
 */
package com.selreto;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"rawtypes", "unchecked"})
final class DistributionMap extends AbstractMap<NodeDistributionKey, Distribution>
{
    private AbstractMap<NodeDistributionKey, DistributionTables> entries;
    private DistributionEntrySet entrySetView;
    
    public DistributionMap(NodeDistributions nodeDistributions, AbstractMap<NodeDistributionKey, DistributionTables> entries, NodeDistributionKind kind)
    {
        this.entries = entries;
        this.entrySetView = new DistributionEntrySet(this.entries, kind);
    }    

    @Override
    public final Set<Map.Entry<NodeDistributionKey, Distribution>> entrySet() {
        return entrySetView;
    }
}
