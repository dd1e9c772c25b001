/*
 * The k-means|| initialisation of the clustering route, plus a per-distribution ridge holder.
 *
 * Static part. sample(ParameterGenerator, k, Random) drives k-means|| (Bahmani et al.) through a
 * ParameterGenerator, which reads the data locally (EvidenceReaderFactory) or through map-reduce
 * phases (DistributedParameterLearner): one centre per group is drawn at random, then in each of
 * ROUNDS rounds the data cost w*d^2 to the nearest centre is totalled, and each vector is added as
 * a centre with probability k*w*d^2/cost. Finally every candidate centre is weighted by the weight
 * of the data nearest to it. sample(DoubleVector[], ...) then reduces these weighted candidates to
 * k centres with weighted k-means++ and Lloyd iterations. The statics firstValues,
 * accumulateWeights, sampleWeighted and accumulateStatistics are the per-pass steps over one
 * EvidenceStatisticsReader, and generate picks centres across partitions.
 *
 * Instance part. One ridge value per table cell of a distribution, starting at 0 and raised by
 * XmlNumbers.regularize while the fitted covariance is not positive definite.
 */
package com.selreto.learning.parameters;

import com.selreto.Distribution;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

final class ParameterResampler
{
    /**
     * The number of oversampling rounds of k-means||.
     */
    private static final int ROUNDS = 5;

    private final double[] values;

    public ParameterResampler(Distribution distribution)
    {
        values = new double[distribution.getTable().size()];
    }

    public final int size()
    {
        return values.length;
    }

    public final double get(int index)
    {
        return values[index];
    }

    public final void set(int index, double value)
    {
        values[index] = value;
    }

    /**
     * Runs k-means|| and returns, per group, the candidate centres weighted by the data nearest
     * to each.
     * @param stateCounts The number of clusters of each group, also the oversampling factor.
     */
    public static DoubleVector[][] sample(ParameterGenerator generator, int[] stateCounts, Random random)
    {
        Double[][][] centres = generator.sample(random);
        for (int round = 0; round < ROUNDS; round++)
        {
            double[] costs = generator.extractValues(stateCounts, centres);
            boolean remaining = false;
            for (double cost : costs)
            {
                remaining |= cost > 0;
            }
            if (!remaining)
            {
                // every vector already sits on a centre
                break;
            }
            Double[][][] added = generator.resample(stateCounts, random, centres, costs);
            for (int g = 0; g < centres.length; g++)
            {
                Double[][] joined = new Double[centres[g].length + added[g].length][];
                System.arraycopy(centres[g], 0, joined, 0, centres[g].length);
                System.arraycopy(added[g], 0, joined, centres[g].length, added[g].length);
                centres[g] = joined;
            }
        }
        return generator.toSlices(centres);
    }

    /**
     * Picks one vector per group at random, in proportion to the evidence weight.
     * @return Per group an array of zero (no data) or one vectors.
     */
    public static Double[][][] firstValues(EvidenceStatisticsReader reader, Random random)
    {
        int groupCount = reader.getGroupCount();
        Double[][] chosen = new Double[groupCount][];
        double[] bestKeys = new double[groupCount];
        java.util.Arrays.fill(bestKeys, -1.0);
        while (reader.advance())
        {
            DoubleVector[][] vectors = reader.current();
            for (int g = 0; g < groupCount; g++)
            {
                for (DoubleVector vector : vectors[g])
                {
                    double weight = vector.getWeight();
                    if (weight <= 0)
                    {
                        continue;
                    }
                    // weighted reservoir sampling: keep the largest u^(1/w)
                    double key = Math.pow(random.nextDouble(), 1.0 / weight);
                    if (key > bestKeys[g])
                    {
                        bestKeys[g] = key;
                        chosen[g] = vector.copyValues();
                    }
                }
            }
        }
        Double[][][] result = new Double[groupCount][][];
        for (int g = 0; g < groupCount; g++)
        {
            result[g] = chosen[g] == null ? new Double[0][] : new Double[][] { chosen[g] };
        }
        return result;
    }

    /**
     * The total cost w*d^2 of the data of each group to its nearest centre.
     */
    public static double[] accumulateWeights(EvidenceStatisticsReader reader, int[] stateCounts, Double[][][] centres)
    {
        WeightTotals[][] totals = WeightedVector.computeSumsGrid(centres);
        double[] costs = new double[centres.length];
        while (reader.advance())
        {
            DoubleVector[][] vectors = reader.current();
            for (int g = 0; g < centres.length; g++)
            {
                if (centres[g].length == 0)
                {
                    continue;
                }
                for (DoubleVector vector : vectors[g])
                {
                    costs[g] += cost(vector, centres[g], totals[g]);
                }
            }
        }
        return costs;
    }

    /**
     * Draws new centres: each vector of group g is taken with probability
     * min(1, stateCounts[g] * w*d^2 / costs[g]).
     * @return Per group the vectors drawn, which may be none.
     */
    public static Double[][][] sampleWeighted(EvidenceStatisticsReader reader, int[] stateCounts, Random random, Double[][][] centres, double[] costs)
    {
        WeightTotals[][] totals = WeightedVector.computeSumsGrid(centres);
        List<List<Double[]>> drawn = new ArrayList<>(centres.length);
        for (int g = 0; g < centres.length; g++)
        {
            drawn.add(new ArrayList<Double[]>());
        }
        while (reader.advance())
        {
            DoubleVector[][] vectors = reader.current();
            for (int g = 0; g < centres.length; g++)
            {
                if (centres[g].length == 0 || !(costs[g] > 0))
                {
                    continue;
                }
                for (DoubleVector vector : vectors[g])
                {
                    double probability = stateCounts[g] * cost(vector, centres[g], totals[g]) / costs[g];
                    if (random.nextDouble() < probability)
                    {
                        drawn.get(g).add(vector.copyValues());
                    }
                }
            }
        }
        Double[][][] result = new Double[centres.length][][];
        for (int g = 0; g < centres.length; g++)
        {
            result[g] = drawn.get(g).toArray(new Double[drawn.get(g).size()][]);
        }
        return result;
    }

    /**
     * Weights each centre by the total evidence weight of the vectors nearest to it.
     */
    public static WeightedVector[][] accumulateStatistics(EvidenceStatisticsReader reader, Double[][][] centres)
    {
        WeightTotals[][] totals = WeightedVector.computeSumsGrid(centres);
        double[][] weights = new double[centres.length][];
        for (int g = 0; g < centres.length; g++)
        {
            weights[g] = new double[centres[g].length];
        }
        int[] nearest = new int[1];
        while (reader.advance())
        {
            DoubleVector[][] vectors = reader.current();
            for (int g = 0; g < centres.length; g++)
            {
                if (centres[g].length == 0)
                {
                    continue;
                }
                for (DoubleVector vector : vectors[g])
                {
                    WeightedVector.minDistanceIndex(vector, 1.0, centres[g], nearest, 0, totals[g]);
                    weights[g][nearest[0]] += vector.getWeight();
                }
            }
        }
        WeightedVector[][] result = new WeightedVector[centres.length][];
        for (int g = 0; g < centres.length; g++)
        {
            result[g] = new WeightedVector[centres[g].length];
            for (int c = 0; c < centres[g].length; c++)
            {
                result[g][c] = new WeightedVector(centres[g][c].clone(), weights[g][c]);
            }
        }
        return result;
    }

    /**
     * Picks up to count vectors per group across all the tensors of values, in proportion to the
     * weight that weights gives each tensor (by its position in values), with weighted reservoir
     * sampling.
     */
    public static Double[][][] generate(
        ReadTask<Double[][][]> values,
        ArrayFactory<Integer, Double> weights,
        int count,
        Random random,
        ArrayFactory<Integer, Double[][]> sliceFactory,
        ArrayFactory<Integer, Double[][][]> groupFactory)
    {
        List<List<Double[]>> chosen = new ArrayList<>();
        List<List<Double>> keys = new ArrayList<>();
        int position = 0;
        while (values.advance())
        {
            Double[][][] tensor = values.current();
            double weight = weights.create(position++);
            while (chosen.size() < tensor.length)
            {
                chosen.add(new ArrayList<Double[]>());
                keys.add(new ArrayList<Double>());
            }
            if (weight <= 0)
            {
                continue;
            }
            for (int g = 0; g < tensor.length; g++)
            {
                List<Double[]> groupChosen = chosen.get(g);
                List<Double> groupKeys = keys.get(g);
                for (Double[] vector : tensor[g])
                {
                    double key = Math.pow(random.nextDouble(), 1.0 / weight);
                    if (groupChosen.size() < count)
                    {
                        groupChosen.add(vector);
                        groupKeys.add(key);
                        continue;
                    }
                    int smallest = 0;
                    for (int i = 1; i < groupKeys.size(); i++)
                    {
                        if (groupKeys.get(i) < groupKeys.get(smallest))
                        {
                            smallest = i;
                        }
                    }
                    if (key > groupKeys.get(smallest))
                    {
                        groupChosen.set(smallest, vector);
                        groupKeys.set(smallest, key);
                    }
                }
            }
        }
        Double[][][] result = groupFactory.create(chosen.size());
        for (int g = 0; g < chosen.size(); g++)
        {
            List<Double[]> groupChosen = chosen.get(g);
            Double[][] slices = sliceFactory.create(groupChosen.size());
            for (int i = 0; i < slices.length; i++)
            {
                slices[i] = groupChosen.get(i);
            }
            result[g] = slices;
        }
        return result;
    }

    /**
     * Weighted k-means: k-means++ seeding (each point drawn with probability proportional to its
     * weight times its squared distance to the nearest seed) followed by at most iterations Lloyd
     * steps, repeated restarts times; the centres of the run with the lowest weighted cost are
     * returned. Missing (null) values add nothing to a distance or a mean.
     * @return k centres, some repeated when there are fewer distinct points than k; none without
     * points.
     */
    public static Double[][] sample(DoubleVector[] points, int iterations, int k, Random random, int restarts)
    {
        if (points.length == 0)
        {
            return new Double[0][];
        }
        int dimensions = points[0].size();
        double[][] data = new double[points.length][dimensions];
        boolean[][] present = new boolean[points.length][dimensions];
        double[] weights = new double[points.length];
        for (int p = 0; p < points.length; p++)
        {
            weights[p] = points[p].getWeight();
            for (int d = 0; d < dimensions; d++)
            {
                Double value = points[p].get(d);
                present[p][d] = value != null;
                data[p][d] = value != null ? value : 0.0;
            }
        }

        double[][] best = null;
        double bestCost = Double.POSITIVE_INFINITY;
        for (int restart = 0; restart < restarts; restart++)
        {
            double[][] centres = seed(data, present, weights, k, random);
            int[] assignment = new int[points.length];
            java.util.Arrays.fill(assignment, -1);
            for (int iteration = 0; iteration < iterations; iteration++)
            {
                boolean changed = false;
                for (int p = 0; p < points.length; p++)
                {
                    int nearest = nearest(data[p], present[p], centres);
                    if (nearest != assignment[p])
                    {
                        assignment[p] = nearest;
                        changed = true;
                    }
                }
                if (!changed)
                {
                    break;
                }
                // move each centre to the weighted mean of its points; an empty cluster stays put
                double[][] sums = new double[k][dimensions];
                double[][] totals = new double[k][dimensions];
                for (int p = 0; p < points.length; p++)
                {
                    for (int d = 0; d < dimensions; d++)
                    {
                        if (present[p][d])
                        {
                            sums[assignment[p]][d] += weights[p] * data[p][d];
                            totals[assignment[p]][d] += weights[p];
                        }
                    }
                }
                for (int c = 0; c < k; c++)
                {
                    for (int d = 0; d < dimensions; d++)
                    {
                        if (totals[c][d] > 0)
                        {
                            centres[c][d] = sums[c][d] / totals[c][d];
                        }
                    }
                }
            }
            double cost = 0;
            for (int p = 0; p < points.length; p++)
            {
                cost += weights[p] * distance(data[p], present[p], centres[nearest(data[p], present[p], centres)]);
            }
            if (best == null || cost < bestCost)
            {
                best = centres;
                bestCost = cost;
            }
        }

        Double[][] result = new Double[k][dimensions];
        for (int c = 0; c < k; c++)
        {
            for (int d = 0; d < dimensions; d++)
            {
                result[c][d] = best[c][d];
            }
        }
        return result;
    }

    private static double[][] seed(double[][] data, boolean[][] present, double[] weights, int k, Random random)
    {
        double[][] centres = new double[k][];
        double[] nearestCost = new double[data.length];
        java.util.Arrays.fill(nearestCost, Double.POSITIVE_INFINITY);
        for (int c = 0; c < k; c++)
        {
            double total = 0;
            for (int p = 0; p < data.length; p++)
            {
                total += c == 0 ? weights[p] : weights[p] * nearestCost[p];
            }
            int chosen;
            if (total > 0)
            {
                double target = random.nextDouble() * total;
                chosen = data.length - 1;
                for (int p = 0; p < data.length; p++)
                {
                    target -= c == 0 ? weights[p] : weights[p] * nearestCost[p];
                    if (target < 0)
                    {
                        chosen = p;
                        break;
                    }
                }
            }
            else
            {
                // no weight or every point on a seed already
                chosen = random.nextInt(data.length);
            }
            centres[c] = data[chosen].clone();
            for (int p = 0; p < data.length; p++)
            {
                nearestCost[p] = Math.min(nearestCost[p], distance(data[p], present[p], centres[c]));
            }
        }
        return centres;
    }

    private static int nearest(double[] point, boolean[] present, double[][] centres)
    {
        int nearest = 0;
        double nearestDistance = distance(point, present, centres[0]);
        for (int c = 1; c < centres.length; c++)
        {
            double value = distance(point, present, centres[c]);
            if (value < nearestDistance)
            {
                nearest = c;
                nearestDistance = value;
            }
        }
        return nearest;
    }

    /**
     * The squared distance over the values present.
     */
    private static double distance(double[] point, boolean[] present, double[] centre)
    {
        double sum = 0;
        for (int d = 0; d < point.length; d++)
        {
            if (present[d])
            {
                double difference = point[d] - centre[d];
                sum += difference * difference;
            }
        }
        return sum;
    }

    /**
     * The weight of the vector times its squared distance to the nearest centre.
     */
    private static double cost(DoubleVector vector, Double[][] centres, WeightTotals[] totals)
    {
        double distance = WeightedVector.minDistanceFromSums(vector, 1.0, centres, totals);
        return vector.getWeight() * distance * distance;
    }
}
