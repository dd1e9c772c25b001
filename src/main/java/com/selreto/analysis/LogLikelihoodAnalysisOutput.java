/*
 * Bundles the per-combination items of a log-likelihood analysis with its baseline values. The
 * item list is wrapped read-only, so callers cannot change it through this object, though it still
 * reflects the list passed in.
 */
package com.selreto.analysis;

import java.util.Collections;
import java.util.List;

public final class LogLikelihoodAnalysisOutput {

    private List<LogLikelihoodAnalysisOutputItem> items;
    private LogLikelihoodAnalysisBaselineOutput baseline;

    LogLikelihoodAnalysisOutput(List<LogLikelihoodAnalysisOutputItem> items, LogLikelihoodAnalysisBaselineOutput baseline) {
        this.items = Collections.unmodifiableList(items);
        this.baseline = baseline;
    }

    public List<LogLikelihoodAnalysisOutputItem> getItems() {
        return items;
    }
    public LogLikelihoodAnalysisBaselineOutput getBaseline() {
        return baseline;
    }
}
