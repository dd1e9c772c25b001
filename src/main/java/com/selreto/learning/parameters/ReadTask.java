/*
 * Cursor protocol: advance moves to the next value and returns false when none remain; current
 * reads that value.
 */
package com.selreto.learning.parameters;

interface ReadTask<T>
{
	boolean advance();

	T current();

	void reset();
}
