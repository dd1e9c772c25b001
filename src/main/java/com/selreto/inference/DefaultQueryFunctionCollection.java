/*
 * A list of query functions for one network that refuses duplicates. The items list holds the
 * order, and the membership map answers fast presence checks. Every mutator keeps the two in step.
 * Inherited AbstractList operations, such as add(item) and iteration, go through the overridden
 * size, get, add, set and remove.
 */
package com.selreto.inference;

import com.selreto.Network;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a collection of QueryFunction.
 */
final public class DefaultQueryFunctionCollection extends AbstractList<QueryFunction> implements QueryFunctionCollection
{
    private Network network;

    private List<QueryFunction> items;

    /**
     * Used as a set of the items, judged by QueryFunction's equals and hashCode. The Boolean value
     * carries no meaning.
     */
    private Map<QueryFunction, Boolean> membership = new HashMap<QueryFunction, Boolean>();

    /**
     * Creates a new DefaultQueryFunctionCollection.
     * @param network The network for this collection.
     */
    public DefaultQueryFunctionCollection(Network network)
    {
        if (network == null)
        {
            throw new NullPointerException("network");
        }
        this.network = network;
        this.items = new ArrayList<QueryFunction>();
    }

    /**
     * Gets the number of items in the collection.
     * @return The number of items in the collection.
     */
    @Override
    public final int size()
    {
        return items.size();
    }

    /**
     * Inserts an item to the collection at the specified index.
     * @param index The zero-based index at which item should be inserted.
     * @param item The object to insert into the collection.
     */
    @Override
    public final void add(int index, QueryFunction item)
    {
        if (item == null)
        {
            throw new NullPointerException("item");
        }
        // Covers inherited add(item) too, since AbstractList forwards it here with index size().
        if (membership.containsKey(item))
        {
            throw new IllegalArgumentException("Item already belongs to the collection.");
        }
        // The membership entry is made before the insert. If items.add rejects the index, the
        // entry remains while the list is unchanged.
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
     * Creates a new query function and adds it to the collection.
     * @param function The function for this query function.
     * @return A new query function.
     */
    @Override
    public final QueryFunction add(QueryFunctionOutput function)
    {
        // Wraps the output in a new QueryFunction, appends it through the duplicate check, and
        // returns it to the caller.
        QueryFunction queryFunction = new QueryFunction(function);
        this.add(queryFunction);
        return queryFunction;
    }

    /**
     * Removes the item at the specified index.
     * @param index The zero-based index of the item to remove.
     * @return The item removed.
     */
    @Override
    public final QueryFunction remove(int index)
    {
        // Looked up before removal so that membership can forget it. A bad index throws here with
        // both structures untouched.
        QueryFunction item = items.get(index);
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
    public final QueryFunction set(int index, QueryFunction item)
    {
        if (item == null)
        {
            throw new NullPointerException("item");
        }
        // Swaps membership from the old item to the new one, then replaces the item in the list
        // and returns the old one.
        QueryFunction old = items.get(index);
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
    public final QueryFunction get(int index)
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
