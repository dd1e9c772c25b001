/*
 * Holds one vector of nullable values with a weight, and provides nearest-centre distance helpers
 * over DoubleVector. Distances are scaled Euclidean distances in which a null coordinate on either
 * side contributes nothing. For SparseDoubleVector inputs the helpers use per-centre WeightTotals,
 * built once by computeSumsGrid or computeSumsPerRow, so each distance only touches the entries
 * the vector stores.
 */
package com.selreto.learning.parameters;

import java.util.Map;

class WeightedVector implements DoubleVector {

    /**
     * Returns the smallest distance and writes that centre's index into minIndex[0]; ties keep the
     * lowest index. points must be non-empty and pointTotals aligned with it.
     */
    public static double minDistanceIndex(DoubleVector vector, double scale, Double[][] points, int[] minIndex, int start, WeightTotals[] pointTotals) {

        int bestId = 0;
        double bestValue = distanceWithSums(vector, scale, points[0], pointTotals[0]);
        
        for (int i = 1; i < points.length; i++) {

            double value = distanceWithSums(vector, scale, points[i], pointTotals[i]);
            if (value < bestValue) {

                bestValue = value;
                bestId = i;

            }

        }

        minIndex[0] = bestId;

        return bestValue;

    }

    /**
     * The squared distance of each coordinate from zero, plus their total; null coordinates count
     * as zero.
     */
    private static WeightTotals computeSums(Double[] point) {

        double[] weights = new double[point.length];
        double total = 0;

        for (int d = 0; d < weights.length; d++) {

            weights[d] = squaredDifference(0d, point[d]);
            total += weights[d];

        }

        WeightTotals sums = new WeightTotals();

        sums.weights = weights;
        sums.total = total;

        return sums;

    }

    public static WeightTotals[][] computeSumsGrid(Double[][][] points) {

        WeightTotals[][] sums = new WeightTotals[points.length][];

        for (int x = 0; x < sums.length; x++) {

            Double[][] pointGroup = points[x];

            WeightTotals[] sumGroup = sums[x] = new WeightTotals[pointGroup.length];
            
            for (int c = 0; c < pointGroup.length; c++) {

                Double[] point = pointGroup[c];

                sumGroup[c] = computeSums(point);

            }

        }

        return sums;

    }

    public static WeightTotals[] computeSumsPerRow(Double[][] points) {

        WeightTotals[] sums = new WeightTotals[points.length];

        for (int c = 0; c < points.length; c++) {

            sums[c] = computeSums(points[c]);

        }

        return sums;

    }

    /**
     * The same scan as minDistanceIndex, without reporting which centre wins.
     */
    public static double minDistanceFromSums(DoubleVector vector, double scale, Double[][] points, WeightTotals[] pointTotals) {

        double bestValue = distanceWithSums(vector, scale, points[0], pointTotals[0]);
        
        for (int i = 1; i < points.length; i++) {

            double value = distanceWithSums(vector, scale, points[i], pointTotals[i]);
            if (value < bestValue) {

                bestValue = value;

            }

        }

        return bestValue;

    }

    private static double sumSquaredDistance(DoubleVector vector, double scale, Double[] point) {

        double sum = 0;

        // Iterates over the vector's length, so point needs at least that many coordinates.
        for (int d = 0; d < vector.size(); d++) {

            sum += squaredDifference(vector.get(d), point[d]);

        }

        if (sum < 0) {

            if (sum < -1e-6) {

                throw new IllegalStateException("Negative sum sq detected");

            }

            sum = 0;

        }

        return scaledSqrt(sum, scale);

    }

    private static double distanceWithSums(DoubleVector vector, double scale, Double[] point, WeightTotals pointTotals) {

        SparseDoubleVector sparseVector = vector instanceof SparseDoubleVector ? (SparseDoubleVector) vector : null;
        if (sparseVector != null) {

            // Start from the distance to the zero vector and correct only the entries the sparse vector holds
            double sum = pointTotals.total;

            for (Map.Entry<Integer, Double> entry : sparseVector.getValues().entrySet()) {

                int index = entry.getKey();
                Double value = entry.getValue();

                // Example: point [1, 2, 3] has weights [1, 4, 9] and total 14; a sparse vector
                // holding only {1: 1.0} gives 14 - 4 + (1 - 2)² = 11, the same as the dense
                // distance from [0, 1, 0]. A null stored value makes its coordinate count zero.
                sum -= pointTotals.weights[index];

                sum += squaredDifference(value, point[index]);

            }

            // Rounding in the subtraction can leave a slightly negative sum; down to -1e-6 it is
            // taken as zero, and below that it is an error.
            if (sum < 0) {

                if (sum < -1e-6) {

                    throw new IllegalStateException("Negative sum sq detected");

                }

                sum = 0;

            }

            double distance = scaledSqrt(sum, scale);
            if (Double.isNaN(distance) ) {

                throw new IllegalStateException("NaN detected");

            }
            return distance;

        }

        return sumSquaredDistance(vector, scale, point);

    }

    private static double scaledSqrt(double sum, double scale) {

        // scale multiplies the root, not the squared sum.
        return Math.sqrt(sum) * scale;

    }

    private static double squaredDifference(Double a, Double b) {

        if (a == null || b == null) {

            return 0;

        } else {

            double diff = a - b;

            return diff * diff;

        }

    }

    /**
     * The values array is kept by reference; copyValues returns an independent copy.
     */
    public WeightedVector(Double[] values, double weight) {

        this.weight = weight;
        this.values = values;

    }

    private Double[] values;
    private double weight;

    @Override
    public Double[] copyValues() {

        Double[] copy = new Double[getValues().length];
        System.arraycopy(getValues(), 0, copy, 0, getValues().length);

        return copy;

    }

    public Double[] getValues() {
        return values;
    }

    @Override
    public double getWeight() {
        return weight;
    }

    @Override
    public int size() {
        return getValues().length;
    }

    @Override
    public Double get(int index) {
        return getValues()[index];
    }

}
