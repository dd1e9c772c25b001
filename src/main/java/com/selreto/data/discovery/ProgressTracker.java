package com.selreto.data.discovery;

import com.selreto.data.DataProgress;
import com.selreto.data.DataProgressEventArgs;

/**
 * A utility class for handling progress feedback.
 */
final class ProgressTracker {

    private long count;
    private double weightSum;
    private Long temporalCount;
    private boolean first;
    private int reportInterval;

    /**
     * Creates a new instance of ProgressTracker.
     */
    public ProgressTracker() {

        reportInterval = 1000;

        reset();

    }

    /**
     * Add the next case and its weight to the count
     * @param weight The weight for this case.
     */
    public final void add(double weight) {
        ++count;
        weightSum += weight;
    }

    /**
     * Resets the progress count.
     */
    public final void reset() {
        count = 0;
        weightSum = 0.0;
        temporalCount = null;
        first = true;
    }

    /**
     * Reports progress, once for the first non-final call and on the final call.
     * @param last Whether this is the last report call.
     * @param progress The object to report progress to.
     */
    public final void report(boolean last, DataProgress progress) {

        if (progress == null) {
            return;
        }

        if (!last) {
            if (!first) {
                return;
            }
            // only the first non-final call reports
            first = false;
        }

        boolean modulo = (count % reportInterval) == 0;
        if (!((last && modulo) || (!last && !modulo))) {
            return;
        }

        DataProgressEventArgs e = new DataProgressEventArgs();
        e.setUnweightedCaseCount(count);
        e.setWeightedCaseCount(weightSum);
        e.setUnweightedTemporalCount(null);

        progress.execute(e);

    }

}
