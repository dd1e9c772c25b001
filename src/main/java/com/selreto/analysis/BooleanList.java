/*
 * Appends booleans to a public array that doubles in length when full; size counts the filled
 * slots, and callers read items up to size directly.
 */
package com.selreto.analysis;

final class BooleanList
{
	public BooleanList(int capacity)
	{
	}

	public boolean[] items = new boolean[12];

    public int size;

    public final void add(boolean item) {
        if (size == items.length) {
        	boolean[] newArray = new boolean[size == 0 ? 4 : size << 1 ];
			for (int i = 0; i < size; i++) {
                newArray[i] = items[i];
            }
            items = newArray;
        }        
        items[size] = item;
        size += 1;
    }

}
