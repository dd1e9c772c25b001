/*
 * Plain holder pairing a single total with an array of weights.
 */
package com.selreto.learning.parameters;

final class WeightTotals {
	
	public double total;
	public double[] weights;

}
