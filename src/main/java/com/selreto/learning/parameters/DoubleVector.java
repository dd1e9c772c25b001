/*
 * A counted sequence of boxed doubles that also reduces to one double.
 */
package com.selreto.learning.parameters;

/*package*/interface DoubleVector extends DoubleValued
{
	int count();

	Double valueAt(int index);

	Double[] values();
}
