/*
 * Variable array with a public size counter and no add method; clear nulls the first size slots
 * and resets size to zero.
 */
package com.selreto.inference;

import com.selreto.Variable;

final class VariableList2 {

    public Variable[] items;

    public int size;

    public VariableList2(int capacity) {

        items = new Variable[capacity];
    }

    public final void clear() {
        for (int i = 0; i < size; i++) {
            items[i] = null;
        }
        size = 0;
    }
}
