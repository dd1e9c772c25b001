/*
 * Draws nested centre arrays from a Random, totals the costs of the data to them, draws more
 * centres by state count and cost, and turns centres into DoubleVector slices.
 */
package com.selreto.learning.parameters;

import java.util.Random;

interface ParameterGenerator
{
	Double[][][] sample(Random r);

	double[] extractValues(int[] stateCounts, Double[][][] centres);

	Double[][][] resample(int[] stateCounts, Random r, Double[][][] centres, double[] costs);

	DoubleVector[][] toSlices(Double[][][] centres);
}
