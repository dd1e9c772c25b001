/*
 * Appendable VariableContext array read directly through items and size; add grows it to 4 slots
 * when it is empty, or doubles it when it is full.
 */
package com.selreto.inference;

import com.selreto.VariableContext;

final class VariableContextList {

    public VariableContextList(int capacity) {

        items = new VariableContext[capacity];
    }

    public VariableContext[] items;

    public int size;

    public final void add(VariableContext item) {
        if (size == items.length) {
            VariableContext[] newItems = new VariableContext[size == 0 ? 4 : size << 1];

            for (int i = 0; i < size; i++) {
                newItems[i] = items[i];
            }
            items = newItems;
        }
        items[size] = item;
        size++;
    }

    public final void clear() {
        // Clearing nulls only the used slots, so the array is kept for reuse without holding on to
        // old contexts.
        for (int i = 0; i < size; i++) {
            items[i] = null;
        }
        size = 0;
    }

}
