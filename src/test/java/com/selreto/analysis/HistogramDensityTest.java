/*
 * Tests HistogramDensity, an EmpiricalDensity whose cdf is piecewise linear: each bin adds its
 * share of the total weight, spread evenly over its interval. The cases cover cdf and inverse cdf
 * on fixed bins, clamping outside the range, refusal of NaN and of a probability of 1, an empty
 * bin, and bins learned from weighted values with a suggested bin count.
 */
package com.selreto.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selreto.Interval;
import com.selreto.IntervalEndPoint;
import com.selreto.data.discovery.WeightedValue;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class HistogramDensityTest {

    /**
     * Each bin is closed at its minimum and only the upper end varies, so neighbouring bins can
     * share a boundary without overlapping when the lower bin is open at the top.
     */
    static Interval<Double> interval(double min, double max, IntervalEndPoint maxEnd) {
        return new Interval<>(min, max, IntervalEndPoint.CLOSED, maxEnd);
    }

    @Test
    void cdfAndInverseOfTwoBins() {
        // weight 1 on [0, 1), 3 on [1, 3]: cdf rises linearly to .25 at 1, then to 1 at 3
        EmpiricalDensity density = new HistogramDensity(
                Arrays.asList(interval(0, 1, IntervalEndPoint.OPEN), interval(1, 3, IntervalEndPoint.CLOSED)), Arrays.asList(1.0, 3.0));
        // 0.5 is halfway through the first bin, which holds 1 of the 4 weight: .25 * 0.5 = 0.125.
        assertEquals(0.125, density.cdf(0.5), 1e-12);
        // .25 + .75 * (2 - 1) / 2
        assertEquals(0.625, density.cdf(2), 1e-12);
        // Below the first bin and above the last, the cdf is exactly 0 and 1, hence the zero
        // tolerance.
        assertEquals(0.0, density.cdf(-1), 0);
        assertEquals(1.0, density.cdf(4), 0);
        assertEquals(0.5, density.inverseCdf(0.125), 1e-12);
        assertEquals(2.0, density.inverseCdf(0.625), 1e-12);
        // An argument of 1 is refused even though the cdf reaches 1 at 3.
        assertThrows(IllegalArgumentException.class, () -> density.inverseCdf(1));
        assertThrows(IllegalArgumentException.class, () -> density.cdf(Double.NaN));
    }

    @Test
    void inverseCdfOnAnEmptyBinIsTheTopOfTheBinBelow() {
        // Weights 1, 0, 3 on [0, 1), [1, 2), [2, 4]: the cdf stays .25 across the empty bin
        EmpiricalDensity density = new HistogramDensity(Arrays.asList(interval(0, 1, IntervalEndPoint.OPEN),
                interval(1, 2, IntervalEndPoint.OPEN), interval(2, 4, IntervalEndPoint.CLOSED)), Arrays.asList(1.0, 0.0, 3.0));
        // The cdf reaches 0.25 at 1 and holds it up to 2. The inverse returns 1, the top of the
        // bin below, rather than a point in the flat stretch.
        assertEquals(1.0, density.inverseCdf(0.25), 1e-12);
    }

    @Test
    void learnedFromEqualWeights() {
        List<WeightedValue> values = new ArrayList<>();
        // Eight values 1..8 of weight 1 each give a total weight of 8.
        for (int i = 1; i <= 8; i++) {
            WeightedValue value = new WeightedValue();
            value.setValue((double) i);
            value.setWeight(1);
            values.add(value);
        }
        HistogramDensityOptions options = new HistogramDensityOptions();
        options.setSuggestedBinCount(2);
        EmpiricalDensity density = HistogramDensity.learn(values, options);
        // 1..8 in two equal-frequency bins [1, 4.5) and [4.5, 8], the cut midway between 4 and 5, weight 4 each
        assertEquals(0.0, density.cdf(1), 1e-12);
        assertEquals(1.0, density.cdf(8), 1e-12);
        // Half the weight lies below the cut, so the median maps back to 4.5.
        assertEquals(4.5, density.inverseCdf(0.5), 1e-12);
        // .5 + .5 * (6.25 - 4.5) / 3.5
        assertEquals(0.75, density.cdf(6.25), 1e-12);
    }
}
