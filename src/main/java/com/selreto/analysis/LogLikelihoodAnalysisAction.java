/*
 * Callback that receives each log-likelihood analysis result as calculateStreamed produces it.
 */
package com.selreto.analysis;

public interface LogLikelihoodAnalysisAction {
    void execute(LogLikelihoodAnalysisOutputItem outputItem);
}
