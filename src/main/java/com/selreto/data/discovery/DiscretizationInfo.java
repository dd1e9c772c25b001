/*
 * Holds the intervals produced for one column, exposed through a read-only view.
 */
package com.selreto.data.discovery;

import com.selreto.Interval;

import java.util.Collections;
import java.util.List;

public final class DiscretizationInfo {

    private List<Interval<Double>> intervals;

    public final List<Interval<Double>> getIntervals() {
        return intervals;
    }

    DiscretizationInfo(final List<Interval<Double>> intervals) {
        // A read-only view over the list passed in; the list itself is not copied.
        this.intervals = Collections.unmodifiableList(intervals);
    }
}
