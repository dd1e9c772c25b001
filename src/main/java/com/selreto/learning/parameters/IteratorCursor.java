/*
 * Adapts an Iterator to ReadTask; current returns the value fetched by the last successful
 * advance, or null before the first one.
 */
package com.selreto.learning.parameters;

import java.util.Iterator;

final class IteratorCursor<T> implements ReadTask<T>
{
	private Iterator<T> iterator;
	private T currentValue;

	public IteratorCursor(Iterator<T> iterator)
	{
		this.iterator = iterator;
	}

	@Override
	public final boolean advance()
	{
		if (!iterator.hasNext())
		{
			return false;
		}
		currentValue = iterator.next();
		return true;
	}

	@Override
	public final T current()
	{
		return currentValue;
	}

	@Override
	public final void reset()
	{
	}
}
