/*
 * Keeps an ordered list of variables alongside a hash set of the same items, so contains avoids a
 * linear scan. Each mutator updates both; the list may hold duplicates while the set holds each
 * variable once.
 */
package com.selreto.data.sampling;

import com.selreto.Variable;

import java.util.AbstractList;
import java.util.HashSet;
import java.util.List;

// keeps a set alongside the list for fast contains lookups
final class VariableList extends AbstractList<Variable>
{
    private List<Variable> items = new java.util.ArrayList<Variable>();
    private HashSet<Variable> itemSet = new HashSet<Variable>();

    public final Variable get(int index) {
        return items.get(index);
    }

    public final int size()
    {
        return this.items.size();
    }

    public final void insertAt(int index, Variable item)
    {
        if (item == null) throw new NullPointerException("item");
        this.items.add(index, item);
        this.itemSet.add(item);
    }

    public final Variable removeAt(int index)
    {
        Variable item = this.get(index);        
        this.items.remove(index);        
        // Because duplicates are allowed, the set keeps the item while another copy remains in the
        // list; this check scans the list.
        if (!this.items.contains(item)) this.itemSet.remove(item);
        return item;
    }

    public final Variable replaceAt(int index, Variable item) 
    {
        if (item == null) throw new NullPointerException("item");
        Variable old = get(index);
        this.items.set(index, item);
        if (!this.items.contains(old)) this.itemSet.remove(old);
        this.itemSet.add(item);
        return old;
    }

    public final void clear()
    {
        this.items.clear();
        this.itemSet.clear();
    }

    public final boolean contains(Object item)
    {
        // Non-Variable arguments, including null, return false rather than throwing.
        if (!(item instanceof Variable)) return false;
        return this.itemSet.contains((Variable)item);
    }

    /**
     * AbstractList's add(E), iterator removal and other inherited mutators route through these
     * three overrides, so the set stays in step with the list.
     */
    @Override
    public final void add(int index, Variable item) {
        this.insertAt(index, item);        
    }

    @Override
    public final Variable remove(int index) {
        return this.removeAt(index);        
    }

    @Override
    public final Variable set(int index, Variable item) {
        return this.replaceAt(index, item);        
    }

    
}
