package com.selreto.learning.parameters;

import java.util.HashMap;
import java.util.Map;

/**
 * A sparse vector of doubles that stores only non-zero values.
 */
final class SparseDoubleVector implements DoubleVector
{
    private double defaultValue;


    /**
     * Gets all explicitly defined items.
     *
     * @return All explicitly defined items.
     */
    public final Map<Integer, Double> getValues()
    {
        return values;
    }

     @Override
    public final double getWeight()
    {
        return defaultValue;
    }


    private Map<Integer, Double> values;


    public SparseDoubleVector(DoubleVector vector)
    {
        defaultValue = vector.getWeight();
        size = vector.size();
        values = new HashMap<Integer, Double>();
        for (int i = 0; i < vector.size(); i++)
        {
            Double d = vector.get(i);
            boolean e = d != null && d == 0;
            if (!e)
            {
                values.put(i, d);
            }
        }
    }

    public SparseDoubleVector(Map<Integer, Double> values, int size, double defaultValue)
    {
        this.values = values;
        this.size = size;
        this.defaultValue = defaultValue;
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
