/*
 * Anything that carries a single double value, its weight.
 */
package com.selreto.learning.parameters;

/*package*/interface DoubleValued
{
	double getWeight();
}
