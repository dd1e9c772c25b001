/*
 * Wraps the closed interval of parameter values produced by one-way parameter tuning.
 */
package com.selreto.analysis;

import com.selreto.Interval;

public final class ParameterTuningOneWay {

    private Interval<Double> interval;

    ParameterTuningOneWay(Interval<Double> interval){
        this.interval=interval;
    }

    public final Interval<Double> getInterval() {
        return interval;
    }
}
