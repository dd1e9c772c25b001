/*
 * One result of a log-likelihood analysis: the log-likelihood from one query plus a flag per
 * analysed variable telling whether its evidence was set for that query.
 */
package com.selreto.analysis;

import java.util.List;

public final class LogLikelihoodAnalysisOutputItem {

    private List<Boolean> evidenceFlags; // variables with evidence, which ones were selected
    private double logLikelihood;

    LogLikelihoodAnalysisOutputItem(List<Boolean> evidenceFlags, double logLikelihood) {
        this.evidenceFlags = evidenceFlags;
        this.logLikelihood = logLikelihood;
    }

    public List<Boolean> getEvidenceFlags() { return evidenceFlags; }
    public double getLogLikelihood() {
        return logLikelihood;
    }
}
