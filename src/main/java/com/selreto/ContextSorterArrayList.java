/*
 * A growable array of ContextSorter references: add appends at size and, when the array is full,
 * copies into one twice as long, so capacities go 2, 4, 8.
 */
package com.selreto;

final class ContextSorterArrayList {
    public ContextSorter[] items;
    public int size;

    public ContextSorterArrayList(int i) {
        items = new ContextSorter[2];
    }

    public final void add(ContextSorter contextSorter) {
        if (size == items.length) {
            ContextSorter[] contextSorters = new ContextSorter[(size == 0) ? 4 : (size << 1)];
            for (int i = 0; i < size; ++i) {
                contextSorters[i] = items[i];
            }
            items = contextSorters;
        }

        items[size++] = contextSorter;
    }
}
