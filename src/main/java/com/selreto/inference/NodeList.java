/*
 * Appendable Node array read through items and size; add doubles the array when it is full, using
 * 4 slots if it is empty, and clear resets size for reuse.
 */
package com.selreto.inference;

import com.selreto.Node;

final class NodeList {

    public NodeList(int capacity) {
        items = new Node[capacity];
    }

    public Node[] items;

    public int size;

    public final void add(Node item) {
        if (size == items.length) {
            Node[] newItems = new Node[size == 0 ? 4 : size << 1];

            for (int i = 0; i < size; i++) {
                newItems[i] = items[i];
            }
            items = newItems;
        }
        items[size] = item;
        size++;
    }

    public final void clear() {
        // Nulling the used slots drops the node references while keeping the array's length.
        for (int i = 0; i < size; i++) {
            items[i] = null;
        }
        size = 0;
    }
}
