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
    private boolean endReportPending;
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
        endReportPending = true;
    }

    /**
     * Reports progress every reportInterval rows, and once at the end of the data unless the
     * count was just reported.
     * @param rowRead Whether a row was just read; false at the end of the data.
     * @param progress The object to report progress to.
     */
    public final void report(boolean rowRead, DataProgress progress) {

        if (progress == null) {
            return;
        }

        if (!rowRead) {
            if (!endReportPending) {
                return;
            }
            // only the first call at the end of the data reports
            endReportPending = false;
        }

        boolean atInterval = (count % reportInterval) == 0;
        if (!((rowRead && atInterval) || (!rowRead && !atInterval))) {
            return;
        }

        DataProgressEventArgs e = new DataProgressEventArgs();
        e.setUnweightedCaseCount(count);
        e.setWeightedCaseCount(weightSum);
        e.setUnweightedTemporalCount(null);

        progress.execute(e);

    }

}
