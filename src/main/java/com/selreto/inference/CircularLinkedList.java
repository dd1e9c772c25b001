package com.selreto.inference;

/**
 * Represents a doubly linked circular list.
 * This supports fast retrieval in constant time using the node.
 * Unsynchronized.
 */
final class CircularLinkedList<T> {

    CircularLinkedListNode<T> head;

    int count;

    /**
     * Initializes a new instance of the LinkedList class.
     */
    public CircularLinkedList() {
    }

    /**
     * Add the provided newNode node before the specified node.
     * This operation is constant time.
     *
     * @param node    the node to add newNode before.
     * @param newNode the new node to add.
     */
    public final void addBefore(CircularLinkedListNode<T> node, CircularLinkedListNode<T> newNode) {
        checkAttached(node);
        checkDetached(newNode);

        insertAfter(node.previous, newNode);

        newNode.list = this;
    }

    /**
     * Add the provided newNode node after the specified node.
     * This operations is constant time.
     *
     * @param node    the node to add newNode after.
     * @param newNode the new node to add.
     */
    public final void addAfter(CircularLinkedListNode<T> node, CircularLinkedListNode<T> newNode) {
        checkAttached(node);
        checkDetached(newNode);

        insertAfter(node, newNode);

        newNode.list = this;

        if (node == head) {
            head = newNode;
        }
    }

    /**
     * Add the provided newNode node as the first node in the list.
     * This operation is constant time.
     *
     * @param newNode the node to add to the list.
     */
    public final void addFirst(CircularLinkedListNode<T> newNode) {
        checkDetached(newNode);

        if (head == null) {
            attachSingle(newNode);
        } else {
            insertAfter(head, newNode);
            head = newNode;
        }

        newNode.list = this;
    }

    /**
     * Add the provided newNode node as the last node in the list.
     * This operation is constant time.
     *
     * @param newNode the node to add to the list.
     */
    public final void addLast(CircularLinkedListNode<T> newNode) {
        checkDetached(newNode);

        if (head == null) {
            attachSingle(newNode);
        } else {
            insertAfter(head, newNode);
        }

        newNode.list = this;
    }

    /**
     * Remove all the nodes from the list.
     * This operation is linear in time wrt the size of the list.
     */
    public final void clear() {
        CircularLinkedListNode<T> current = head;

        while (current != null) {
            CircularLinkedListNode<T> temp = current;
            current = current.getPrevious();
            temp.detach();
        }

        head = null;
        count = 0;
    }

    private void insertAfter(CircularLinkedListNode<T> node, CircularLinkedListNode<T> newNode) {
        newNode.previous = node;
        newNode.next = node.next;
        node.next.previous = newNode;
        node.next = newNode;
        count++;
    }

    /**
     * Attach the node to an empty list.
     */
    private void attachSingle(CircularLinkedListNode<T> node) {
        node.previous = node;
        node.next = node;
        head = node;
        count++;
    }

    /**
     * Remove the specified node from the list and detach.
     *
     * @param node The node to remove from the list.
     */
    private void removeNode(CircularLinkedListNode<T> node) {
        if (node.previous == node) {
            // one item
            head = null;
        } else {
            node.previous.next = node.next;
            node.next.previous = node.previous;
            if (head == node) {
                head = node.previous;
            }
        }
        node.detach();
        count--;
    }

    /**
     * Removes the specified node from the list.
     *
     * @param node the node to remove from the list.
     */
    public final void remove(CircularLinkedListNode<T> node) {
        checkAttached(node);

        removeNode(node);
    }

    /**
     * Checks whether the specified node is detached.
     *
     * @param node the node to check.
     */
    private static void checkDetached(CircularLinkedListNode node) {
        if (node == null
                ) {
            throw new NullPointerException("node");
        }
        if (node.list != null) {
            throw new IllegalStateException("LinkedListNode is attached");
        }
    }

    /**
     * Checks whether the specified node is still attached to this instance.
     *
     * @param node the node to check.
     */
    private void checkAttached(CircularLinkedListNode<T> node) {
        if (node == null
                ) {
            throw new NullPointerException("node");
        }

        if (node.list != this) {
            throw new IllegalStateException("External LinkedListNode");
        }
    }
}
