/*
 * Mutable singly linked cell pairing an int value with the following cell.
 */
package com.selreto.inference;

final class NeighbourNode
{
    public int index;
    public NeighbourNode next;

    public NeighbourNode(int index, NeighbourNode next)
    {
        this.index = index;
        this.next = next;
    }
}
