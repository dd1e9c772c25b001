/*
 * Stores a DoubleVector as an index-to-value map plus a fixed size and weight. get fills in 0.0
 * for absent indexes, and copyValues expands back to a dense array of length size.
 */
package com.selreto.learning.parameters;

import java.util.HashMap;
import java.util.Map;

/**
 * A sparse vector of doubles that stores only non-zero values.
 */
final class SparseDoubleVector implements DoubleVector
{
    private double weight;


    /**
     * Gets all explicitly defined items.
     *
     * @return All explicitly defined items.
     */
    public final Map<Integer, Double> getValues()
    {
        // Returns the live map rather than a copy.
        return values;
    }

     @Override
    public final double getWeight()
    {
        return weight;
    }


    private Map<Integer, Double> values;


    /**
     * Skips only entries equal to zero, and the null check prevents unboxing a null. Null entries
     * are stored but read back as 0.0. For example, [0, 2.5, null] stores {1:2.5, 2:null}, and
     * get(2) returns 0.0.
     */
    public SparseDoubleVector(DoubleVector vector)
    {
        weight = vector.getWeight();
        size = vector.size();
        values = new HashMap<Integer, Double>();
        for (int i = 0; i < vector.size(); i++)
        {
            Double d = vector.get(i);
            boolean isZero = d != null && d == 0;
            if (!isZero)
            {
                values.put(i, d);
            }
        }
    }

    public SparseDoubleVector(Map<Integer, Double> values, int size, double weight)
    {
        // Uses the given map directly, so later changes to it show through this vector.
        this.values = values;
        this.size = size;
        this.weight = weight;
    }
        

    @Override
    public final Double[] copyValues()
    {
        Double[] result = new Double[size];
        for (int i = 0; i < size; i++)
        {
            result[i] = get(i);
        }
        return result;
    }

    
    
    private int size;
    @Override
    public final int size()
    {
        return size;
    }


    /**
     * Any index without a non-null entry returns 0.0, including indexes outside 0..size-1.
     */
    @Override
    public final Double get(int index)
    {
        Double value;
        if ((value = values.get(index)) != null)
        {
            return value;
        }
        else
        {
            return 0.0;
        }
    }

}
