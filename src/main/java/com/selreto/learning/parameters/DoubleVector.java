/*
 * A counted sequence of boxed doubles that also carries one double, its weight.
 */
package com.selreto.learning.parameters;

/*package*/interface DoubleVector extends DoubleValued
{
	int size();

	Double get(int index);

	Double[] copyValues();
}
