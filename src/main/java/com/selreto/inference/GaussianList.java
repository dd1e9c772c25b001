/*
 * Appendable CLGaussian array that starts with 10 slots and is read through items and size; add
 * doubles the array when it is full.
 */
package com.selreto.inference;

import com.selreto.CLGaussian;

final class GaussianList {

    public GaussianList(int capacity) {
    }

    public CLGaussian[] items = new CLGaussian[10];

    public int size;

    public final void add(CLGaussian item) {
        if (size == items.length) {
            CLGaussian[] newItems = new CLGaussian[size == 0 ? 4 : size << 1];

            for (int i = 0; i < size; i++) {
                newItems[i] = items[i];
            }
            items = newItems;
        }
        items[size] = item;
        size++;
    }

    public final void clear() {
        // Nulls the used slots so that no old references are kept, while the array length is kept
        // for reuse.
        for (int i = 0; i < size; i++) {
            items[i] = null;
        }
        size = 0;
    }


}
