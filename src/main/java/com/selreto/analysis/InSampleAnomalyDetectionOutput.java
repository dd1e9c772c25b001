package com.selreto.analysis;

/** Anomaly scoring and data associated with an in-sample anomaly detection test. */
public final class InSampleAnomalyDetectionOutput {
    private double anomalyScore;

    InSampleAnomalyDetectionOutput(double anomalyScore) {
        this.anomalyScore = anomalyScore;
    }

    /** The minimum cumulative density function of the case within each training partition. */
    public final double getAnomalyScore() {
        return anomalyScore;
    }

    /**
     * Whether the case is anomalous or not. This uses a tolerance value of 0.01 i.e. the case is anomalous if the anomaly score is less than or equal to 0.01.
     */
    public final boolean isAnomalous() {
        return isAnomalous(null);
    }

    /**
     * Whether the case is anomalous or not.
     * @param tolerance Optional tolerance level. The case is anomalous if the anomaly score is less than or equal to this value. Default if null is 0.01.
     */
    public final boolean isAnomalous(Double tolerance) {
        if (tolerance == null) {
            tolerance = 0.01;
        }
        if (anomalyScore <= tolerance) {
            return true;
        }
        return false;
    }
}
