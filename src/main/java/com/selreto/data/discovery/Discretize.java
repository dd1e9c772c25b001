/*
 * Contract for turning numeric data into intervals: a multi-column form over a data reader and
 * single-column forms over plain or weighted values, with a settable progress sink.
 */
package com.selreto.data.discovery;

import com.selreto.Interval;
import com.selreto.data.DataReaderCommand;

import java.util.List;

public interface Discretize {

    DiscretizeProgress getProgress();
    void setProgress(DiscretizeProgress value);

    /**
     * Returns one DiscretizationInfo per entry of dataColumns, in the same order.
     */
    List<DiscretizationInfo> discretize(DataReaderCommand dataReaderCommand, List<DiscretizationColumn> dataColumns, DiscretizationAlgoOptions options);

    List<Interval<Double>> discretize(Iterable<Double> unsortedData, DiscretizationOptions options, String dataColumn);

    List<Interval<Double>> discretizeWeighted(Iterable<WeightedValue> unsortedData, DiscretizationOptions options, String dataColumn);
}
