/*
 * Appendable Table array that starts with 10 slots and is read through items and size; add doubles
 * the array when it is full, and clear empties it for reuse.
 */
package com.selreto.inference;

import com.selreto.Table;

final class TableList {

    public TableList(int capacity) {
    }

    public Table[] items = new Table[10];

    public int size;

    public final void add(Table item) {
        if (size == items.length) {
            Table[] newItems = new Table[size == 0 ? 4 : size << 1];

            for (int i = 0; i < size; i++) {
                newItems[i] = items[i];
            }
            items = newItems;
        }
        items[size] = item;
        size++;
    }

    public final void clear() {
        // Nulling the used slots releases the tables but keeps the array.
        for (int i = 0; i < size; i++) {
            items[i] = null;
        }
        size = 0;
    }
}
