/*
 * A list of query distributions for one network that refuses duplicates. The items list gives the
 * order, and the membership map gives a fast test of whether an item is already present. Each
 * mutator updates both so they stay in step. AbstractList routes add(item), iteration and the
 * other inherited operations through the overridden size, get, add, set and remove.
 */
package com.selreto.inference;

import com.selreto.Distribution;
import com.selreto.Network;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a collection of query distributions.
 */
final public class DefaultQueryDistributionCollection extends AbstractList<QueryDistribution> implements QueryDistributionCollection
{
    private Network network;

    private List<QueryDistribution> items;

    /**
     * Used as a set of the items. Membership is judged by QueryDistribution's equals and hashCode,
     * and the Boolean value is never read.
     */
    private Map<QueryDistribution, Boolean> membership = new HashMap<QueryDistribution, Boolean>();

    /**
     * Creates a new DefaultQueryDistributionCollection.
     * @param network The network for this collection.
     */
    public DefaultQueryDistributionCollection(Network network)
    {
        if (network == null)
        {
            throw new NullPointerException("network");
        }
        this.network = network;
        this.items = new ArrayList<QueryDistribution>();
    }

    /**
     * Gets the number of items in the collection.
     * @return The number of items in the collection.
     */
    @Override
    public final int size()
    {
        return this.items.size();
    }

    /**
     * Inserts an item to the collection at the specified index.
     * @param index The zero-based index at which item should be inserted.
     * @param item The object to insert into the collection.
     */
    @Override
    public final void add(int index, QueryDistribution item)
    {
        if (item == null)
        {
            throw new NullPointerException("item");
        }
        // Adding the same item twice throws, and this holds for inherited add(item) too, because
        // AbstractList sends it here with index size().
        if (membership.containsKey(item))
        {
            throw new IllegalArgumentException("Item already belongs to the collection.");
        }
        // Recorded before the list insert. An index out of range then throws from items.add,
        // leaving the item marked as a member without being in the list.
        membership.put(item, true);
        items.add(index, item);
    }

    /**
     * Removes all items from the collection.
     */
    @Override
    public final void clear()
    {
        membership.clear();
        items.clear();
    }

    /**
     * Creates a new query distribution for the specified distribution and adds it to the collection.
     * @param distribution The distribution for this query distribution.
     * @return A new query distribution.
     */
    @Override
    public final QueryDistribution add(Distribution distribution)
    {
        // Wraps the distribution and appends it through the duplicate check. The new object is
        // returned so callers can keep a reference to the query.
        QueryDistribution distn = new QueryDistribution(distribution);
        this.add(distn);
        return distn;
    }

    /**
     * Removes the item at the specified index.
     * @param index The zero-based index of the item to remove.
     * @return The item removed.
     */
    @Override
    public final QueryDistribution remove(int index)
    {
        // The item is fetched first so it can be dropped from membership. An invalid index throws
        // here, before either structure changes.
        QueryDistribution item = items.get(index);
        membership.remove(item);
        return items.remove(index);
    }

    /**
     * Replaces the item at the specified index.
     * @param index The zero-based index of the element to replace.
     * @param item The new value for the element at the specified index.
     * @return The original item at the specified index.
     */
    @Override
    public final QueryDistribution set(int index, QueryDistribution item)
    {
        if (item == null)
        {
            throw new NullPointerException("item");
        }
        // The old item leaves membership and the new one joins it, so removing the replaced item
        // later does not affect the new one.
        QueryDistribution old = items.get(index);
        if (!old.equals(item) && membership.containsKey(item))
        {
            throw new IllegalArgumentException("Item already belongs to the collection.");
        }
        membership.remove(old);
        membership.put(item, true);
        return items.set(index, item);
    }

    /**
     * Returns the item at the specified index.
     * @param index The zero-based index of the element to get.
     * @return The item at the specified index.
     */
    @Override
    public final QueryDistribution get(int index)
    {
        return items.get(index);
    }

    /**
     * Gets the network associated with this collection.
     * @return The network associated with this collection.
     */
    public final Network getNetwork()
    {
        return network;
    }
}
