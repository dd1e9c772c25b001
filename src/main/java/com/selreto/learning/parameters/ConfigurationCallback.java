/*
 * Receives a running position and a flat index for each configuration that ConfigurationEnumerator
 * visits.
 */
package com.selreto.learning.parameters;

interface ConfigurationCallback<T1, T2>
{
	void accept(T1 index, T2 flatIndex);
}
