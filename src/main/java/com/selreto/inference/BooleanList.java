/*
 * Appendable array of primitive booleans whose items and size fields are read directly; only the
 * first size slots hold added values.
 */
package com.selreto.inference;

final class BooleanList {

    public boolean[] items;

    public int size;

    public BooleanList(int capacity) {

        items = new boolean[capacity];
    }

    public final void add(boolean item) {
        if (size == items.length) {
            // When the array is full, it grows to 4 slots if empty and otherwise doubles, for
            // example from 4 to 8, after which the used slots are copied over.
            boolean[] newItems = new boolean[size == 0 ? 4 : size << 1];

            for (int i = 0; i < size; i++) {
                newItems[i] = items[i];
            }
            items = newItems;

        }
        items[size] = item;
        size++;
    }
}
