/*
 * Appendable Distribution array read directly through items and size; add doubles the array when
 * it is full, starting at 4 slots when the capacity was 0.
 */
package com.selreto.inference;

import com.selreto.Distribution;

final class DistributionList {

    public Distribution[] items;

    public int size;

    public DistributionList(int capacity) {
        items = new Distribution[capacity];
    }

    public final void add(Distribution item) {
        if (size == items.length) {
            Distribution[] newItems = new Distribution[size == 0 ? 4 : size << 1];

            for (int i = 0; i < size; i++) {
                newItems[i] = items[i];
            }
            items = newItems;

        }
        items[size] = item;
        size++;
    }
}
