/*
 * Presents a map of DistributionTables as a read-only set of entries, each pairing a key with the
 * DistributionExpression stored for one NodeDistributionKind. Size and emptiness come from the
 * backing map. Iteration wraps its entry iterator and builds a new SimpleEntry on each step, so
 * later changes to the backing map are visible. contains, both toArray forms and containsAll throw
 * UnsupportedOperationException, while add, remove, addAll, retainAll, removeAll and clear throw
 * IllegalStateException.
 */
package com.selreto;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"rawtypes","unchecked"})
final class ExpressionEntrySet implements Set
{
    private AbstractMap<NodeDistributionKey, DistributionTables> entries;
    // Kind whose expression is read from each entry's tables; fixed at construction.
    private NodeDistributionKind kind;
    
    public ExpressionEntrySet(AbstractMap<NodeDistributionKey, DistributionTables> entries, NodeDistributionKind kind)
    {
        this.entries = entries;
        this.kind = kind;
    }
    
    @Override
    public final int size() 
    {
        return entries.size();
    }

    @Override
    public final boolean isEmpty() 
    {
        return entries.isEmpty();
    }

    @Override
    public final boolean contains(Object o) 
    {
        throw new UnsupportedOperationException();
    }

    @Override
    @SuppressWarnings("unchecked")
    public final Iterator<Map.Entry<NodeDistributionKey, DistributionExpression>> iterator() 
    {
        return new Iterator()
        {
            private Iterator<Map.Entry<NodeDistributionKey, DistributionTables>> entryIterator = entries.entrySet().iterator();

            @Override
            public final boolean hasNext() {
                return entryIterator.hasNext();
            }

            @Override
            public final void remove() {
                throw new UnsupportedOperationException();
            }

            @Override
            public final Object next() {
                // The expression is fetched when next runs, not when the iterator is made.
                Map.Entry<NodeDistributionKey, DistributionTables> entry = entryIterator.next();
                DistributionTables tables = entry.getValue();
                DistributionExpression expression = tables.distributionExpressions.get(kind);
                // Each step returns a fresh entry, so setValue on it does not reach the tables.
                AbstractMap.SimpleEntry<NodeDistributionKey, Object> mapEntry = new AbstractMap.SimpleEntry<NodeDistributionKey, Object>(
                    entry.getKey(),
                    expression
                );

                return mapEntry;
            }
        };
    }

    @Override
    @SuppressWarnings({"unchecked","rawtypes"})
    public final Object[] toArray() 
    {
        throw new UnsupportedOperationException();
    }

    @Override
    @SuppressWarnings({"unchecked","rawtypes"})
    public final Object[] toArray(Object[] a) 
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean remove(Object o) 
    {
        throw new IllegalStateException();
    }

    @Override
    public final boolean containsAll(Collection c) 
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean addAll(Collection c) 
    {
        throw new IllegalStateException();
    }

    @Override
    public final boolean retainAll(Collection c) 
    {
        throw new IllegalStateException();
    }

    @Override
    public final boolean removeAll(Collection c) 
    {
        throw new IllegalStateException();
    }

    @Override
    public final void clear() 
    {
        throw new IllegalStateException();
    }

    @Override
    public final boolean add(Object e) 
    {
        throw new IllegalStateException();
    }
}
