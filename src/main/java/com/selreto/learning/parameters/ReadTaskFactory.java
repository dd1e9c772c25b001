/*
 * Produces a ReadTask cursor over values of type T.
 */
package com.selreto.learning.parameters;

interface ReadTaskFactory<T>
{
	ReadTask<T> createReader();
}
