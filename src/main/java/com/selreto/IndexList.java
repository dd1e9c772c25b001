/*
 * Growable int list with public values and size fields; add doubles the array when full, and slots
 * at or beyond size are meaningless.
 */
package com.selreto;

final class IndexList {
    public int[] values;
    public int size;

    public IndexList(int i) {
        values = new int[2];
    }

    public final void add(int i) {
        if (size == values.length) {
            int[] x = new int[(size == 0) ? 4 : (size << 1)];
            for (int j = 0; j < size; ++j) {
                x[j] = values[j];
            }
            values = x;
        }

        values[size++] = i;
    }
}
