/*
 * Mutable singly linked cell pairing an int value with the following cell.
 */
package com.selreto.inference;

final class NeighbourNode
{
    public int value;
    public NeighbourNode next;

    public NeighbourNode(int value, NeighbourNode next)
    {
        this.value = value;
        this.next = next;
    }
}
