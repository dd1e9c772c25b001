/*
 * Plain settings read by the relevance tree query. Defaults are SUM propagation, the DEFAULT
 * decision algorithm, a new DefaultCancellation, RETAIN_QUERY_EVIDENCE, QUERY_OPTIMIZED
 * inconsistency handling, log-likelihood and conflict off, and no terminal time. Each setter
 * leaves the field alone when the new value equals the current one and does nothing else.
 */
package com.selreto.inference;

import com.selreto.Cancellation;
import com.selreto.DefaultCancellation;
import com.selreto.PropagationMethod;

/**
 * Query options to control Relevance Tree inference.
 *
 *
 */
public final class RelevanceTreeQueryOptions implements QueryOptions {

    /**
     * When true the query computes U and writes it to the output.
     */
    private boolean logLikelihood;

    @Override
    public boolean getLogLikelihood() {
        return logLikelihood;
    }

    @Override
    public void setLogLikelihood(boolean value) {
        // An equal value returns early; there is no change notification either way.
        if (this.logLikelihood == value) {
            return;
        }
        this.logLikelihood = value;
    }

    private PropagationMethod propagation;

    {
        propagation = PropagationMethod.SUM;
    }

    @Override
    public PropagationMethod getPropagation() {
        return propagation;
    }

    @Override
    public void setPropagation(PropagationMethod value) {
        if (this.propagation == value) {
            return;
        }
        this.propagation = value;
    }

    private DecisionAlgorithm decisionAlgorithm;

    {
        decisionAlgorithm = DecisionAlgorithm.DEFAULT;
    }

    @Override
    public DecisionAlgorithm getDecisionAlgorithm() {
        return decisionAlgorithm;
    }

    @Override
    public void setDecisionAlgorithm(DecisionAlgorithm value) {
        if (this.decisionAlgorithm == value) {
            return;
        }
        this.decisionAlgorithm = value;
    }

    /**
     * Conflict is computed from U, so turning it on also makes the query compute U.
     */
    private boolean conflict;

    @Override
    public boolean getConflict() {
        return conflict;
    }

    @Override
    public void setConflict(boolean value) {
        if (this.conflict == value) {
            return;
        }
        this.conflict = value;
    }

    /**
     * The query checks this between its steps, so a cancellation takes effect only at those
     * points.
     */
    private Cancellation cancellation;

    {
        cancellation = new DefaultCancellation();
    }

    @Override
    public Cancellation getCancellation() {
        return cancellation;
    }

    @Override
    public void setCancellation(Cancellation value) {
        if (this.cancellation == value) {
            return;
        }
        this.cancellation = value;
    }

    /**
     * Null by default; the query passes it to the evidence and distribution time bounds and to
     * propagation.
     */
    private Integer terminalTime;

    @Override
    public Integer getTerminalTime() {
        return terminalTime;
    }

    @Override
    public void setTerminalTime(Integer value) {
        // Compares with equals because this is a boxed Integer, handling a null current value
        // separately.
        if (this.terminalTime == null) {
            if (value == null) {
                return;
            }
        }
        else {
            if (terminalTime.equals(value)) {
                return;
            }
        }
        this.terminalTime = value;
    }

    private QueryEvidenceMode queryEvidenceMode;

    {
        queryEvidenceMode = QueryEvidenceMode.RETAIN_QUERY_EVIDENCE;
    }

    @Override
    public QueryEvidenceMode getQueryEvidenceMode() {
        return this.queryEvidenceMode;
    }

    @Override
    public void setQueryEvidenceMode(QueryEvidenceMode value) {
        if (this.queryEvidenceMode == value) {
            return;
        }
        this.queryEvidenceMode = value;
    }

    private InconsistentEvidenceMode inconsistentEvidenceMode;

    {
        inconsistentEvidenceMode = InconsistentEvidenceMode.QUERY_OPTIMIZED;
    }

    @Override
    public InconsistentEvidenceMode getInconsistentEvidenceMode() {
        return this.inconsistentEvidenceMode;
    }

    @Override
    public void setInconsistentEvidenceMode(InconsistentEvidenceMode value) { if (this.inconsistentEvidenceMode == value) {
        return;
    }
        this.inconsistentEvidenceMode = value;
    }
}
