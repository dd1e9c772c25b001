/*
 * List of Variable objects that keeps order in an ArrayList and membership in a HashSet, so
 * contains avoids a linear scan. The list may hold duplicates while the set holds each distinct
 * variable once, and remove and set drop a variable from the set only when no other occurrence
 * remains. Null items are rejected, and non-Variable arguments to add or set fail the cast.
 */
package com.selreto.inference;

import com.selreto.Variable;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

final class VariableList extends AbstractList
{
    private List<Variable> items = new ArrayList<>();
    private HashSet<Variable> itemSet = new HashSet<>();
    @Override
    public final void clear()
    {
        items.clear();
        itemSet.clear();
    }
    @Override
    public final boolean contains(Object o)
    {
        Variable variable;
        return (o instanceof Variable) && itemSet.contains((variable = (Variable)o));
    }
    private Variable getItem(int index)
    {
        return items.get(index);
    }
    @Override
    public final int size()
    {
        return items.size();
    }

    @Override
    public final Object remove(int index)
    {
        Variable previous;
        previous = getItem(index);
        items.remove(index);
        // Example: in [A, B, A], removing index 0 leaves A at index 1, so A stays in the set.
        if (!items.contains(previous))
        {
            itemSet.remove(previous);
        }
        return previous;
    }

    @Override
    public final void add(int index, Object o)
    {
        Variable item;
        if ((item = (Variable)o) == null)
        {
            throw new NullPointerException("item");
        }
        items.add(index, item);
        itemSet.add(item);
    }

    @Override
    public final Object set(int index, Object o)
    {
        Variable item;
        if ((item = (Variable)o) == null)
        {
            throw new NullPointerException("item");
        }
        Variable previous;
        previous = getItem(index);
        items.set(index,item);
        if (!items.contains(previous))
        {
            itemSet.remove(previous);
        }
        itemSet.add(item);
        return previous;
    }

    @Override
    public final Object get(int index)
    {
        return getItem(index);
    }
    
}
