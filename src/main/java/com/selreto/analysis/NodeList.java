/*
 * Appends Node references to a public array sized by the constructor argument; when full, the
 * array doubles, or becomes 4 slots if it had length 0, and size counts the filled slots.
 */
package com.selreto.analysis;

import com.selreto.Node;

final class NodeList
{
	public NodeList(int capacity)
	{
    	items = new Node[capacity];
	}

	public Node[] items;

    public int size;

    public final void add(Node item) {
        if (size == items.length) {
        	Node[] newArray = new Node[size == 0 ? 4 : size << 1 ];
			for (int i = 0; i < size; i++) {
                newArray[i] = items[i];
            }
            items = newArray;
        }        
        items[size] = item;
        size += 1;
    }

}
