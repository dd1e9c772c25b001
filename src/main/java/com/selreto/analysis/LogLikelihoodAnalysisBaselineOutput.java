/*
 * Holds the two reference log-likelihoods of an analysis: with the analysed evidence cleared
 * (none) and with all of it set (all).
 */
package com.selreto.analysis;

public final class LogLikelihoodAnalysisBaselineOutput {

    private double logLikelihoodNone;
    private double logLikelihoodAll;

    LogLikelihoodAnalysisBaselineOutput(double logLikelihoodNone, double logLikelihoodAll) {
        this.logLikelihoodNone=logLikelihoodNone;
        this.logLikelihoodAll=logLikelihoodAll;
    }

    public double getLogLikelihoodNone() { return logLikelihoodNone; }
    public double getLogLikelihoodAll() { return logLikelihoodAll; }
}
