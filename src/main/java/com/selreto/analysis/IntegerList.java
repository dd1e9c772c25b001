/*
 * Appends Integer values to a public array sized by the constructor argument; when full, the array
 * doubles, or becomes 4 slots if it had length 0, and size counts the filled slots.
 */
package com.selreto.analysis;

final class IntegerList
{
	public IntegerList(int capacity)
	{
    	items = new Integer[capacity];
	}

	public Integer[] items;

    public int size;

    public final void add(Integer item) {
        if (size == items.length) {
        	Integer[] newArray = new Integer[size == 0 ? 4 : size << 1 ];
			for (int i = 0; i < size; i++) {
                newArray[i] = items[i];
            }
            items = newArray;
        }        
        items[size] = item;
        size += 1;
    }

}
