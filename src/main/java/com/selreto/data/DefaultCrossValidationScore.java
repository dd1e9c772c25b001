/*
 * Holds one score, set at construction and returned unchanged by getScore.
 */
package com.selreto.data;

public final class DefaultCrossValidationScore implements CrossValidationScore {

    private double score;

    public DefaultCrossValidationScore(double score)
    {
        this.score = score;
    }

    @Override
    public double getScore() {
        return this.score;
    }
}
