/*
 * A counted sequence of boxed doubles that also reduces to one double.
 */
package com.selreto.learning.parameters;

/*package*/interface DoubleVector extends DoubleValued
{
	int size();

	Double get(int index);

	Double[] copyValues();
}
