/*
 * Doubly linked circular list whose nodes are open to their users, so a node can be unlinked in
 * constant time while the list is walked.
 */
package com.selreto.learning.structure;

final class CircularList<T> {

    public CircularNode<T> head;
    public int count;

    /**
     * Adds a value after the last node (before the head).
     */
    public CircularNode<T> append(T value) {
        CircularNode<T> node = new CircularNode<T>(value);
        node.list = this;
        if (this.head == null) {
            node.next = node;
            node.previous = node;
            this.head = node;
        } else {
            CircularNode<T> last = this.head.previous;
            node.previous = last;
            node.next = this.head;
            last.next = node;
            this.head.previous = node;
        }
        this.count++;
        return node;
    }
}
