/*
 * Appendable int array read directly through items and size; when full, add allocates 4 slots if
 * empty and otherwise twice the length, then copies.
 */
package com.selreto.inference;

public final class IntList {

    public int[] items;

    public int size;

    public IntList(int capacity) {

        items = new int[capacity];
    }

    public final void add(int item) {
        if (size == items.length) {
            int[] newItems = new int[size == 0 ? 4 : size << 1];

            for (int i = 0; i < size; i++) {
                newItems[i] = items[i];
            }
            items = newItems;

        }
        items[size] = item;
        size++;
    }
}
