/*
 * Growable int list with public items and count fields; add doubles the array when full, and slots
 * at or beyond count are meaningless.
 */
package com.selreto;

final class IndexList {
    public int[] items;
    public int count;

    public IndexList(int i) {
        items = new int[2];
    }

    public final void add(int i) {
        if (count == items.length) {
            int[] x = new int[(count == 0) ? 4 : (count << 1)];
            for (int j = 0; j < count; ++j) {
                x[j] = items[j];
            }
            items = x;
        }

        items[count++] = i;
    }
}
