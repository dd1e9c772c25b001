/*
 * Growable list of primitive ints; add copies into a larger array when full, and clear resets only
 * the size.
 */
package com.selreto.inference;

final class IntArrayList {

    private int[] items = new int[10];

    private int size;

    IntArrayList(final int initialCapacity) {
    }

    final void add(final int value) {
        if (size == items.length) {
            // Capacity doubles when full, so ten slots grow to twenty and then to forty.
            int[] newItems = new int[size == 0 ? 4 : size << 1];
            for (int i = 0; i < size; i++) {
                newItems[i] = items[i];
            }
            items = newItems;
        }
        items[size] = value;
        size++;
    }

    final void clear() {
        size = 0;
    }

    public final int size() {
        return size;
    }

    public final int get(int i) {
        return items[i];
    }
}
