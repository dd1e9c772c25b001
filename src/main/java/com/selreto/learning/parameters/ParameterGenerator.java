/*
 * Draws nested parameter arrays from a Random, resamples chosen indices, and turns state into
 * DoubleVector slices.
 */
package com.selreto.learning.parameters;

import java.util.Random;

interface ParameterGenerator
{
	Double[][][] sample(Random r);

	double[] extractValues(int[] indices, Double[][][] state);

	Double[][][] resample(int[] indices, Random r, Double[][][] state, double[] values);

	DoubleVector[][] toSlices(Double[][][] state);
}
