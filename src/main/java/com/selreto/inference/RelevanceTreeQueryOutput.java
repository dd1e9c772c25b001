/*
 * Holds the log-likelihood and conflict results of one query, both null until set.
 */
package com.selreto.inference;

/**
 * Output container of query results.
 *
 *
 */
public final class RelevanceTreeQueryOutput implements QueryOutput {

    private Double logLikelihood;

    @Override
    public Double getLogLikelihood() {
        return logLikelihood;
    }

    @Override
    public void setLogLikelihood(Double value) {
        this.logLikelihood = value;
    }

    private Double conflict;

    @Override
    public Double getConflict() {
        return conflict;
    }

    @Override
    public void setConflict(Double value) {
        this.conflict = value;
    }

    @Override
    public void reset() {
        // Called at the start of a query's own path so results from an earlier call never survive.
        this.logLikelihood = null;
        this.conflict = null;
    }
}
