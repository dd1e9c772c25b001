/*
 * A growable list of ints whose backing array and count are open to the enumerators that fill it.
 */
package com.selreto.learning.parameters;

final class IntList
{
	public int[] values;

	public int size;

	public IntList(int capacity)
	{
		values = new int[capacity];
	}

	public final void add(int value)
	{
		if (size == values.length)
		{
			values = java.util.Arrays.copyOf(values, size == 0 ? 4 : size << 1);
		}
		values[size++] = value;
	}
}
