package com.selreto.data;

/**
 * The final calculated score for a particular metric
 *
 */
public interface CrossValidationScore {
    /**
     * The final score.
     */
    double getScore();
}
