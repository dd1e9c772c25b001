package com.selreto.inference;

final class CircularLinkedListNode<T> {

    CircularLinkedList<T> list;

    T value;

    CircularLinkedListNode<T> previous;

    CircularLinkedListNode<T> next;

    /**
     * Initializes a new instance of the LinkedListNode class,
     * containing the specified value.
     *
     * @param value The value to contain in the LinkedListNode. 
     */
    public CircularLinkedListNode(T value) {
        this.value = value;
    }

    /**
     * Reset node fields, set state to initial state for reuse.
     */
    final void detach() {
        list = null;
        previous = null;
        next = null;
    }

    /**
     * Gets the previous node, or null if at the beginning of the list.
     */
    public final CircularLinkedListNode<T> getPrevious() {
        if (previous != null && previous != list.head) {
            return previous;
        }
        return null;
    }

    /**
     * Gets the next node, or null if at the end of the list.
     */
    public final CircularLinkedListNode<T> getNext() {
        if (next != null && this != list.head) {
            return next;
        }
        return null;
    }
}
