/*
 * Keeps a running count of add calls and a running sum of their weights. Zero weights still raise
 * the count. The static asWeightedValues turns a sequence of doubles into weighted values that
 * each carry weight 1.0. The conversion is lazy, and each call to iterator() starts a fresh pass
 * over the source.
 */
package com.selreto.data.discovery;

import java.util.Iterator;

class WeightAccumulator {

    private long count;
    public static Iterable<WeightedValue> asWeightedValues(final Iterable<Double> iterable) {

        return new Iterable<WeightedValue>() {

            @Override
            public final Iterator<WeightedValue> iterator() {
                return new Iterator<WeightedValue>() {

                    private Iterable<Double> source;

                    {
                        source = iterable;
                        // The values field is declared below this block, but it has no
                        // initializer, so the assignment made here is kept.
                        values = source.iterator();
                    }
                    private Iterator<Double> values;

                    @Override
                    public final boolean hasNext() {
                        return values.hasNext();
                    }

                    @Override
                    public final void remove() {
                        // The view is read-only, so removal is refused.
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public final WeightedValue next() {
                        WeightedValue w = new WeightedValue();
                        Double value = values.next();

                        w.setValue(value);
                        // Every value counts exactly once, as if each row had weight one.
                        w.setWeight(1.0);

                        return w;
                    }
                };
            }
        };
    }

    public long getCount() {
        return count;
    }
    private double sum;

    public double getSum() {
        return sum;
    }

    /**
     * Calling add(2.5) twice leaves count 2 and sum 5.0.
     */
    public void add(double weight) {
        count++;
        sum += weight;
    }

}
