package com.selreto.analysis;

/**
 * Options for whether to included or excluded analyzed variables in LogLikelihood analysis
 */
public enum LogLikelihoodAnalysisSubsetMethod {

    /**
     * Include analyzed variable in LogLikelihood calculation
     */
    INCLUDE,

    /**
     * Exclude analyzed variable in LogLikelihood calculation
     */
    EXCLUDE

}
