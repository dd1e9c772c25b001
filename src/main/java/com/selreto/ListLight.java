/*
 * Append-only list backed by an array from the supplied builder; callers read items directly, and
 * only the first count slots hold added values.
 */
package com.selreto;

final class ListLight<T> {
	public interface ArrayBuilder<T> {
		T[] newArray(int size);
	}
	
	public T[] items;

	public int count;
	
	private ArrayBuilder<T> builder;
	
	public ListLight(int size, ArrayBuilder<T> builder) {
		this.builder = builder;
		items = builder.newArray(2); 
	}
	
	public final void add(T item) {
		if (count == items.length) {
			// grow by doubling, starting at 4 when empty
			int newCount = count == 0 ? 4 : count << 1;
			// A full 2-slot array becomes 4 slots, then 8.
			T[] newItems = builder.newArray(newCount);
			for (int i=0;i<count;i++) {
				newItems[i] = items[i];
			}
			items = newItems;
		}
		items[count] = item;
		count += 1;
	}

}
