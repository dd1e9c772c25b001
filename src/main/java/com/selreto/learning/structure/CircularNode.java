/*
 * Node of a CircularList. next and previous wrap round the ring; list is the owning list, or null
 * once the node has been unlinked.
 */
package com.selreto.learning.structure;

final class CircularNode<T> {

    public T value;
    public CircularNode<T> next;
    public CircularNode<T> previous;
    public CircularList<T> list;

    public CircularNode(T value) {
        this.value = value;
    }

    /**
     * Gets the following node, or null when this is the last node (the next one is the head), so
     * a walk from the head visits each node once.
     */
    public CircularNode<T> getNext() {
        return this.next == null || this.list == null || this.next == this.list.head ? null : this.next;
    }
}
