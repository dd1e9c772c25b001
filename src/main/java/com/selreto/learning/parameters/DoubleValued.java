/*
 * Anything that can be read as a single double value.
 */
package com.selreto.learning.parameters;

/*package*/interface DoubleValued
{
	double getWeight();
}
