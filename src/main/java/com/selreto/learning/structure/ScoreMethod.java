package com.selreto.learning.structure;

/**
 * A scoring method.
 */
public enum ScoreMethod {
    /**
     * Cross log-likelihood.
     */
    CROSS_LOG_LIKELIHOOD(0);

    ScoreMethod(int value) {
    }
}
