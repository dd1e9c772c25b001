/*
 * Draws samples for conditional linear Gaussians and holds the numeric helpers that sampling uses.
 * sampleGaussianInto starts from one Gaussian's mean vector, adds a lower-triangular Cholesky
 * factor times standard normals from fillGaussianPair, and writes each value into the evidence.
 * The factor comes from choleskyDecompose, and an instance can store factors per node, time offset
 * and row index. conditionOnHead instantiates a head variable and rescales its log table values
 * through normalizeLogValues and countTailStates, and sampleIndex picks a discrete table index
 * from its probabilities.
 */
package com.selreto.data.sampling;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.Node;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableContextCollection;
import com.selreto.inference.Evidence;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

class GaussianSampler
{        
    /**
     * Accepts a uniformly random point in [-1,1]×[-1,1] only when its squared radius s is in
     * (0,1]. It then scales both coordinates by sqrt(-2 ln s / s), which gives two independent
     * standard normals in result.first and result.second.
     */
    public static void fillGaussianPair(Random random, Pair<Double, Double> result) {
        // Marsaglia polar method: yields two independent standard normal values
        while(true) {
            double v1 = random.nextDouble() * 2 - 1;
            double v2 = random.nextDouble() * 2 - 1;
            double s = v1 * v1 + v2 * v2;
            
            if (s <= 1 && s > 0)
            {
                double log = Math.log(s);
                
                if (isNegativeInfinity(log)) {
                    result.first = 0.0d;
                    result.second = 0.0d;
                    return;
                }
                
                double multiplier = Math.sqrt((-2 * log) / s);
                result.first = (v1 * multiplier);
                result.second = (v2 * multiplier);
                return;
            }
            // retry until the point lies strictly inside the unit circle
        }                
    }

    /**
     * The cholesky argument must be a lower-triangular factor of this Gaussian's covariance, with
     * one row and one column per continuous head variable, in getSortedContinuousHead order.
     */
    public static boolean sampleGaussianInto(CLGaussian gaussian, int gaussianIndex, double[][] cholesky, Evidence into, Integer time, Random random)
    {
        double[] values = new double[gaussian.getSortedContinuousHead().size()];
            
        // set values to mean
        for (int i = 0; i < values.length; i++)
        {
            values[i] = gaussian.getMean(gaussianIndex, i);
        }
        
        // add intrinsic error
        boolean hasSpare = false;
        // Each polar draw yields two normals, and the second is kept for the next dimension, so d
        // dimensions cost about d/2 draws.
        double spare = Double.NaN;
        
        for (int i = 0; i < values.length; i++)
        {
            double random0;
            if (hasSpare)
            {
                random0 = spare;
                hasSpare = false;
            }
            else
            {
                // Get a normally distributed random value
                Pair<Double,Double> p = new Pair<Double,Double>();
                fillGaussianPair(random, p);
                random0 = p.first;
                spare = p.second;
                hasSpare = true;
            }

            // Only rows from i downward are updated because a lower-triangular factor is zero
            // above its diagonal. The sample is mean + L·z, whose covariance is L·L^T.
            for (int row = i; row < values.length; ++row)
            {
                values[row] += random0 * cholesky[row][i];
            }
        }
        
        // transfer sample back to evidence
        
        for (int i = 0; i < values.length; i++)
        {              
            Variable v = gaussian.getSortedContinuousHead().get(i).getVariable();
            
            // A head variable's time offset is added to the sampling time. A null offset stays
            // null, so the value is set without a time.
            Integer t = gaussian.getSortedContinuousHead().get(i).getTime();
            if (t != null) t += time;
            
            into.set(v, values[i], t);
        }
    
        return true;
    }
    
    /**
     * Works row by row: L[i][j] = (A[i][j] − Σ_{k<j} L[j][k]·L[i][k]) / L[j][j] for j < i, then
     * L[i][i] = sqrt(A[i][i] − Σ_{j<i} L[i][j]²). For covariance [[4,2],[2,3]] this gives
     * L[0][0]=2, L[1][0]=1 and L[1][1]=sqrt(2).
     */
    static double[][] choleskyDecompose(CLGaussian gaussian, int gaussianIndex, Holder<Boolean> invertable)
    {
        // lower triangular L such that L * L^T equals the covariance matrix
        int size = gaussian.getSortedContinuousHead().size();
        double[][] L = new double[size][];

        invertable.value = true;
       
        for(int i = 0; i < size; i++)
        {
            L[i] = new double[size];
        }         
            
        for(int i = 0; i < size; i++) {
            double[] Li = L[i];

            double sum = 0; // sum of squares of the off-diagonal entries of row i
            for (int j = 0; j < i; j++)
            {

                double[] Lj = L[j];               
                
                double s = 0;
                for (int k = 0; k < j; k++)
                {
                    s += Lj[k] * Li[k];
                }

                double Aij = gaussian.getCovariance(gaussianIndex, i, j);
                double val = (Aij - s) / L[j][j];
                Li[j] = val;
                                                
                sum += val*val;
                
            }
           
            double Aii = gaussian.getCovariance(gaussianIndex, i, i);            
            
            double val = Aii - sum;
            // invertable ends false if any diagonal pivot is zero or negative. Such a pivot is
            // clamped to zero so the square root stays real.
            invertable.value = invertable.value && val > 0d;
            
            L[i][i] = Math.sqrt(Math.max(val, 0.0d));
                                    
            for(int x = i+1; x < size; x++)
            {
                // just fill out as 0     
                L[i][x] = 0;
            }
        }

        return L;
    }

    /**
     * Maps cacheKey(node, timeOffset) to a second map from row index to a Cholesky factor.
     */
    private Map<Integer,  Map<Integer, double[][]>> cache = new HashMap<Integer,  Map<Integer, double[][]>>();
    
    /**
     * Keys from cacheKey stay distinct only while every node index is below stride.
     */
    private int stride;
    
    public GaussianSampler(int stride)
    {
        this.stride = stride;        
    }
            
    public void cacheCholesky(Node node, int timeOffset, int rowIndex, double[][] value)
    {            
        int key = cacheKey(node, timeOffset);
        Map<Integer,double[][]> entry = cache.get(key);
        if (entry == null)
        {
            entry = new HashMap<Integer,double[][]>();
            cache.put(key, entry);
        }
        entry.put(rowIndex, value);
    }
    
    private int cacheKey(Node node, int timeOffset)
    {
        // With stride 10, time offset 2 and node index 3, the key is 23.
        return (stride * timeOffset) + node.getIndex();
    }

    /**
     * Returns true only when a factor is stored for this node, offset and row. Otherwise
     * result.value is left null.
     */
    public boolean tryGetCholesky(Node node, int timeOffset, int rowIndex, Holder<double[][]> result)
    {
        result.value = null;
        int key = cacheKey(node, timeOffset);
        
        Map<Integer,double[][]> entry = cache.get(key);
        if (entry == null)
        {
            return false;
        }

        result.value = entry.get(rowIndex);
        if(result.value != null) return true;
        return false;
    }

    
    /**
     * Each logValues entry becomes whatever instantiateHead wrote there plus the log of the
     * original table entry. The entries are then normalised so that the result's table sums to its
     * tail-state count. probability.second gets log(normaliser / tail states), and
     * probability.first ends as its exponential.
     */
    public static CLGaussian conditionOnHead(CLGaussian gaussian, Pair<Double, Double> probability, Variable variable, Integer time, Double value)
    {
        double[] logValues = new double[gaussian.getTable().size()];           
        CLGaussian result = gaussian.instantiateHead(variable, value, time, logValues);
        Table table = result.getTable();

        for (int i = 0; i < logValues.length; i++)
        {
            logValues[i] += Math.log(gaussian.getTable().get(i));
        }

        // ...and convert to actual probability values

        int uniqueStates = countTailStates(table);

        Pair<Double,Double> p = new Pair<Double,Double>();
        normalizeLogValues(logValues, uniqueStates, p);
        
        probability.first = p.first;
        probability.second = p.second;

        for (int i = 0; i < logValues.length; i++)
        {
            table.set(i, logValues[i]);
        }

        probability.first = Math.exp(probability.second);
        return result;        
    }

    public static boolean isPositiveInfinity(double value)
    {
        if (Double.POSITIVE_INFINITY == value) return true;
        return false;
    }

    public static boolean isNegativeInfinity(double value)
    {
        if (Double.NEGATIVE_INFINITY == value) return true;
        return false;
    }
    
    /**
     * Uses log-sum-exp, so values become uniqueStates·exp(v_i)/Z and sum to uniqueStates.
     * probability.first is log Z and probability.second is log(Z/uniqueStates). For [0, ln 3] with
     * uniqueStates 1: max is ln 3, the normaliser is 4/3, first is ln 4, and the values become
     * 0.25 and 0.75.
     */
    public static void normalizeLogValues(double[] values, double uniqueStates, Pair<Double,Double> probability)
    {
        // Given representation of p(x=xi)=logValue(xi), calculate normalized linear scale probabilities

        if (values == null) throw new NullPointerException();
        if (values.length <= 0) throw new IllegalArgumentException("Array must have at least one entry");

        // maxLogValue. Supporting infinite values (error conditions)
        // NOTE: we're using positive infinity to indicate an error condition
        double maxLogValue = values[0];
        for (int i = 1; i < values.length; i++)
        {
            maxLogValue = Math.max(maxLogValue, values[i]);
        }

        if (isNegativeInfinity(maxLogValue))
        {
            // Invalid state. In this case the entire array is set to 0
            for (int i = 0; i < values.length; i++)
            {
                values[i] = 0;
            }

            probability.first = Double.NEGATIVE_INFINITY;
            probability.second = 0.0d;
            return;
        }

        if (isPositiveInfinity(maxLogValue))
        {
            // Overflow: uniqueStates is shared equally between the infinite entries,
            // all finite entries become 0.

            int posInfinitiyEntries = 0;

            for (int i = 0; i < values.length; i++)
            {
                if (isPositiveInfinity(values[i])) posInfinitiyEntries++;
            }

            for (int i = 0; i < values.length; i++)
            {
                if (isPositiveInfinity(values[i]))
                {
                    // With uniqueStates 4 and two infinite entries, each of those entries becomes
                    // 2.0. uniqueStates is a double, so the division is not truncated.
                    values[i] = uniqueStates / posInfinitiyEntries;
                }
                else
                {
                    values[i] = 0;
                }
            }

            // Invalid state. Given that we cannot determine the expected state, we return an infinite result.

            probability.first = Double.POSITIVE_INFINITY;
            probability.second = Double.POSITIVE_INFINITY;
            return;
        }

        // normalizer.
        // values are shifted by maxLogValue before exponentiating to avoid overflow;
        // maxLogValue is added back to the log of the sum.

        double normaliser = 0;
        for (int i = 0; i < values.length; i++)
        {
            normaliser += Math.exp(values[i] - maxLogValue);
        }

        probability.first = maxLogValue + Math.log(normaliser);

        double logUniqueStates = Math.log(uniqueStates);

        probability.second = probability.first - logUniqueStates;

        for (int i = 0; i < values.length; i++)
        {
            values[i] = Math.exp(logUniqueStates + values[i] - probability.first);
        }
    }
    
    /**
     * Divides the table size by each head variable's state count, which leaves the number of
     * tail-state combinations. For example, 12 entries with one three-state head give 4. A
     * single-entry table returns 1 without examining its variables.
     */
    public static int countTailStates(Distribution distribution)
    {
        Table table = distribution.getTable();
        int result = table.size();

        if (result == 1) return 1;

        VariableContextCollection sortedVariables = table.getSortedVariables();
        for (int colsCount = sortedVariables.size(), x = 0; x < colsCount; x++)
        {
            VariableContext variableContext = sortedVariables.get(x);

            if (variableContext.isHead())
            {
                result /= variableContext.getVariable().getStates().size();
            }
        }

        return result;
    }

    /* implementation of "roll a random dice" algorithm */
    public static int sampleIndex(Table table, Random r) {
        int sampledIndex = 0;

        double fraction = r.nextDouble();
        double total = 0;

        // With probabilities [0.2, 0.5, 0.3] and fraction 0.6, the totals run 0.2 then 0.7, so
        // index 1 is returned. If rounding keeps the total at or below the fraction, the last
        // index is returned; an empty table returns 0.
        for(int i = 0, len = table.size(); i < len; i++) {
            total += table.get(i);
            sampledIndex = i;
            if (total > fraction) {
                break;
            }
        }
        return sampledIndex;
    }
}
