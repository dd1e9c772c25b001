package com.selreto.analysis;

import com.selreto.Interval;
import com.selreto.data.discovery.DiscretizationOptions;
import com.selreto.data.discovery.EqualFrequencies;
import com.selreto.data.discovery.WeightedValue;

import java.util.ArrayList;
import java.util.List;

/**
 * A class to represent an empirical density based on a histogram.
 */
public final class HistogramDensity implements EmpiricalDensity {
    private double[] intervalCounts;

    private double[] cumulativeProbabilities;

    private List<Interval<Double>> intervals;

    @Override
    public double inverseCdf(double probability)  {
 if (probability <= 0.0 || probability >= 1.0) {
throw new IllegalArgumentException("Probability argument must be in the range (0,1)");
}

int i = searchCumulative(cumulativeProbabilities, probability);

if (i < 0) {
i = ~i; // insert point
}

// an exact match may land on a zero-weight bin: step back to the first bin reaching the probability
while (i > 0 && cumulativeProbabilities[i - 1] == probability) {
i--;
}

Interval<Double> interval = intervals.get(i);

double multiplier = (i > 0) ? cumulativeProbabilities[i - 1] : 0;

double proportion = (probability - multiplier) / (cumulativeProbabilities[i] - multiplier);

return interval.getMinimum() + proportion * (interval.getMaximum() - interval.getMinimum());
}


    /**
     * Creates a new instance with the specified intervals and intervalCounts.
     * <p>
     * To create a histogram from existing data use {@link #learn(Iterable, HistogramDensityOptions)}.
     *
     * @param intervals      A contiguous partition of intervals representing the distribution.
     * @param intervalCounts The counts for each interval.
     */
    public HistogramDensity( List<Interval<Double>> intervals,  List<Double> intervalCounts) {

if (intervals == null) {
throw new NullPointerException("intervals");
}

if (intervalCounts == null) {
throw new NullPointerException("intervalCounts");
}

if (intervals.size() <= 0) {
throw new IllegalArgumentException("Intervals count must be greater than zero.");
}

if (intervalCounts.size() != intervals.size()) {
throw new IllegalArgumentException("intervalCounts count does not equal intervals count.");
}

this.intervals = new ArrayList<Interval<Double>>(intervals.size());

this.intervalCounts = new double[intervals.size()];

for ( int i = 0; i < intervals.size(); i++) {
this.intervals.add(intervals.get(i));

this.intervalCounts[i] = intervalCounts.get(i);
}

this.cumulativeProbabilities = new double[this.intervals.size()];

double total = 0;

for ( int i = 0; i < this.intervalCounts.length; i++) {
Interval<Double> interval = this.intervals.get(i);

if (Double.isInfinite(interval.getMinimum()) || Double.isInfinite(interval.getMaximum())) {
throw new UnsupportedOperationException("Not supported for infinite end points");
}

this.cumulativeProbabilities[i] = this.intervalCounts[i];
total += this.intervalCounts[i];

if (i > 0) {
this.cumulativeProbabilities[i] += this.cumulativeProbabilities[i - 1];
}
}

for ( int i = 0; i < this.intervalCounts.length; i++) {
this.cumulativeProbabilities[i] /= total;
}

// Not required but avoids rounding issues
this.cumulativeProbabilities[this.cumulativeProbabilities.length - 1] = 1;
}

    /**
    Gets a double that represents the cumulative distribution function.

Negative infinity returns 0 and positive infinity returns 1. NaN is disallowed.
    @param x The argument.
    @return  The cumulative distribution function.
      */
    @Override
    public double cdf(double x)
    {
        // Check values;
 if (Double.isNaN(x))
{
throw new IllegalArgumentException("NaN detected");
}

if (InformationMeasures.isNegativeInfinity(x)) {
return 0.0;
}

if (InformationMeasures.isPositiveInfinity(x)) {
return 1.0;
}

if (Double.isNaN(x)) {
throw new IllegalArgumentException("NaN value detected.");
}

int i = searchIntervals(intervals, x);

if (i < 0) {
i = ~i; // insertion point

if (i == 0) {
return 0.0;
}

if (i == intervals.size()) {
return 1.0;
}

throw new IllegalStateException();
}

Interval<Double> interval = intervals.get(i);

double proportion = (x - interval.getMinimum()) / (interval.getMaximum() - interval.getMinimum());

double multiplier = (i > 0) ? cumulativeProbabilities[i - 1] : 0.0;

return multiplier + proportion * (cumulativeProbabilities[i] - multiplier);
}

private static int searchCumulative(double[] array, double value) {
    int lo = 0;
    int hi = array.length - 1;
    while (lo <= hi) {
        final int mid = lo + ((hi - lo) >> 1);
        final int midVal = Double.compare(array[mid], value);

        if (midVal == 0)
            return mid;

        if (midVal < 0)
            lo = mid + 1;
        else
            hi = mid - 1;
    }
    return ~lo;  // key not found.
}

    private static int searchIntervals(List<Interval<Double>> list, double value) {
    int lo = 0;
    int hi = list.size() - 1;
    while (lo <= hi) {
        final int mid = lo + ((hi - lo) >> 1);
        Interval<Double> midVal = list.get(mid);

        final int comparison = midVal.compareTo(value);

        if (comparison == 0)
            return mid;

        if (comparison < 0)
            lo = mid + 1;
        else
            hi = mid - 1;
    }
    return ~lo;  // key not found.
}

/**
Learns a histogram density from weighted values, using equal frequency discretization.
@param values The values.
@param options An options object to specify the number of bins.
@return A new instance of HistogramDensity.
 */
public static HistogramDensity learn( Iterable<WeightedValue> values, HistogramDensityOptions options) {
if (values == null) {
throw new NullPointerException("values");
}

if (options == null) {
throw new NullPointerException("options");
}

EqualFrequencies dl = new EqualFrequencies();

DiscretizationOptions discretizeOptions = new DiscretizationOptions();

discretizeOptions.setSuggestedBinCount(options.getSuggestedBinCount());
discretizeOptions.setInfiniteExtremes(false);

List<Interval<Double>> intervals = dl.discretizeWeighted(values, discretizeOptions, "Values");

Interval<Double> firstInterval = intervals.get(0);

if (InformationMeasures.isNegativeInfinity(firstInterval.getMinimum())) {
throw new IllegalStateException("Negative infinity detected");
}

Interval<Double> lastInterval = intervals.get(intervals.size() - 1);

if (InformationMeasures.isPositiveInfinity(lastInterval.getMaximum())) {
throw new IllegalStateException("Positive infinity detected");
}

double[] intervalCounts = new double[intervals.size()];

for (WeightedValue iv : values) {
if (iv.getValue() != null) {
double value = iv.getValue();

int index = searchIntervals(intervals, value);

if (index < 0) {
throw new IllegalStateException(); // should not happen
}

intervalCounts[index] += iv.getWeight();
}
}

return new HistogramDensity(intervals, InformationMeasures.toList(intervalCounts));
}

}
