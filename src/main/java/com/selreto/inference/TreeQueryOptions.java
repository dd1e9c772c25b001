package com.selreto.inference;

import com.selreto.Cancellation;
import com.selreto.DefaultCancellation;
import com.selreto.PropagationMethod;

public final class TreeQueryOptions implements QueryOptions {

    public TreeQueryOptions() {
    }

    /**
     * Construct a new instance of {@link TreeQueryOptions} by copying the properties from an existing instance.
     * @param queryOptions An instance to copy.
     */
    public TreeQueryOptions(QueryOptions  queryOptions) {
        if (queryOptions == null) {
            throw new NullPointerException("queryOptions");
        }

        EvidenceScope.copyQueryOptions(queryOptions, this, false);
    }

    private boolean impliedEvidenceEnabled = true;

    private boolean treeWidth = true;

    /**
     * Gets a value indicating whether the treewidth should be calculated. See {@link TreeQuery} for more information.
     * @return {@code true} if treewidth should be calculated; otherwise {@code false}.
     */
    public final boolean getTreeWidth() {
        return treeWidth;
    }

    /**
     * Set whether the treewidth should be calculated.
     * @param treeWidth Whether the treewidth should be calculated.
     */
    public final void setTreeWidth(boolean treeWidth) {
        if (this.treeWidth == treeWidth) {
            return;
        }
        this.treeWidth = treeWidth;
    }

    /**
     * Gets a value indicating whether implied evidence is enabled. These are implied deterministically from actual evidence.
     * See {@link ImpliedEvidence} for more information.
     * @return {@code true} if implied evidence is enabled; otherwise {@code false}.
     */
    public final boolean getIsImpliedEvidenceEnabled() { return impliedEvidenceEnabled; }

    /**
     * Sets whether implied evidence is enabled. These are implied deterministically from actual evidence.
     * See {@link ImpliedEvidence} for more information.
     * @param value {@code true} if implied evidence is enabled; otherwise {@code false}.
     */
    public final void setIsImpliedEvidenceEnabled(boolean value) {
        if (this.impliedEvidenceEnabled == value) {
            return;
        }
        this.impliedEvidenceEnabled = value;
    }

    private Integer terminalTime;

    /**
     * Gets the terminal time. If effective this limits the query to time points up to and including one
     * in this time slice. You can use this with the MaxLag network property to control the maximum amount of memory used
     * by the query e.g. for online queries.
     * @return The terminal time. If effective this limits the query to time points up to and including one
     * in this time slice.
     */
    @Override
    public final Integer getTerminalTime() { return terminalTime; }

    /**
     * Sets the terminal time. If effective this limits the query to time points up to and including one
     * in this time slice. You can use this with the MaxLag network property to control the maximum amount of
     * memory used by the query e.g. for online queries.
     * @param value Gets or sets the terminal time. If effective this limits the query to time points up to and including one
     * in this time slice.
     */
    @Override
    public final void setTerminalTime(Integer value) {
        if (this.terminalTime == null) {
            if (value == null) {
                return;
            }
        } else if (this.terminalTime.equals(value)) {
            return;
        }
        this.terminalTime = value;
    }

    private PropagationMethod propagation = PropagationMethod.SUM;

    /**
     * Gets the propagation method, either Sum-Product (Shafer-Schenoy) or Max-Product (Dawid's Max-Propagation),
     * to use for inference. You usually want {@link PropagationMethod#SUM}.
     * @return The propagation method, either Sum-Product (Shafer-Schenoy) or Max-Product (Dawid's Max-Propagation),
     * to use for inference.
     */
    @Override
    public final PropagationMethod getPropagation() { return propagation; }

    /**
     * Sets the propagation method, either Sum-Product (Shafer-Schenoy) or Max-Product (Dawid's Max-Propagation),
     * to use for inference. You usually want {@link PropagationMethod#SUM}
     * @param value Gets  or sets the propagation method, either Sum-Product (Shafer-Schenoy) or Max-Product (Dawid's Max-Propagation),
     * to use for inference.
     */
    @Override
    public final void setPropagation(PropagationMethod value) {
        if (this.propagation == value) {
            return;
        }
        this.propagation = value;
    }

    private DecisionAlgorithm decisionAlgorithm = DecisionAlgorithm.DEFAULT;

    /**
     * Gets the decision algorithm - used by augmented networks only. The default algorithm should always be used.
     * @return The decision algorithm.
     */
    @Override
    public final DecisionAlgorithm getDecisionAlgorithm() { return decisionAlgorithm; }

    /**
     * Sets the decision algorithm - used by augmented networks only. The default algorithm should always be used.
     * @param value Gets or sets the decision algorithm.
     */
    @Override
    public final void setDecisionAlgorithm(DecisionAlgorithm value) {
        if (this.decisionAlgorithm == value) {
            return;
        }
        this.decisionAlgorithm = value;
    }

    private Cancellation cancellation = new DefaultCancellation();


    /**
     * Gets an object that can be used to cancel any inference or propagation operation.
     * @return An object that can be used to cancel any inference or propagation operation.
     */
    @Override
    public final Cancellation getCancellation() { return cancellation; }

    /**
     * Sets an object that can be used to cancel any inference or propagation operation.
     * @param value Gets or sets an object that can be used to cancel any inference or propagation operation.
     */
    @Override
    public final void setCancellation(Cancellation value) {
        if (this.cancellation == value) {
            return;
        }
        this.cancellation = value;
    }

    private boolean logLikelihood;

    /**
     * Gets whether to calculate the reported log likelihood of the evidence. Defaults to {@code false}.
     * @return Whether to calculate the reported log likelihood of the evidence.
     */
    @Override
    public final boolean getLogLikelihood() { return logLikelihood; }

    /**
     * Sets whether to calculate the reported log likelihood of the evidence.
     * @param value Set True to whether to calculate the reported log likelihood of the evidence.
     */
    @Override
    public final void setLogLikelihood(boolean value) {
        if (this.logLikelihood == value) {
            return;
        }
        this.logLikelihood = value;
    }

    private boolean conflict;

    /**
     * Gets whether to calculate and report the conflict between the network and evidence. Value is conflict in logarithm form e.g. -3.2 would equate to a probability of 10^(-3.2).
     * @return Whether to calculate the conflict between the network and evidence.
     */
    @Override
    public final boolean getConflict() { return conflict; }

    /**
     * Sets whether to calculate and report the conflict between the network and evidence. Value is conflict in logarithm form e.g. -3.2 would equate to a probability of 10^(-3.2).
     * @param value Set to True if to calculate the conflict between the network and evidence.
     */
    @Override
    public final void setConflict(boolean value) {
        if (this.conflict == value) {
            return;
        }
        this.conflict = value;
    }

    private QueryEvidenceMode queryEvidenceMode = QueryEvidenceMode.RETAIN_QUERY_EVIDENCE;

    /**
     * Gets the mode of handling query evidence for hard query evidence and hard model evidence i.e. evidence
     * set using {@link EvidenceBuilder} not embedded in the model. See {@link QueryEvidenceMode} for more information.
     * @return The mode of handling query evidence.
     */
    @Override
    public final QueryEvidenceMode getQueryEvidenceMode() {
        return queryEvidenceMode;
    }

    /**
     * Sets the mode of handling query evidence for hard query evidence and hard model evidence i.e. evidence
     * set using {@link EvidenceBuilder} not embedded in the model. See {@link QueryEvidenceMode} for more information.
     * @param value The mode of handling query evidence.
     */
    @Override
    public final void setQueryEvidenceMode(QueryEvidenceMode value) {
        if (this.queryEvidenceMode == value) {
            return;
        }
        this.queryEvidenceMode = value;
    }

    private InconsistentEvidenceMode inconsistentEvidenceMode = InconsistentEvidenceMode.QUERY_OPTIMIZED;

    /**
     * Gets the mode controlling the algorithm separating inconsistent and consistent evidence.
     * > [!NOTE]
     * > For this algorithm the default is currently {@link InconsistentEvidenceMode#QUERY_OPTIMIZED}.
     * @return the mode controlling the algorithm separating inconsistent and consistent evidence.
     */
    @Override
    public final InconsistentEvidenceMode getInconsistentEvidenceMode() {
        return inconsistentEvidenceMode;
    }

    /**
     * Sets the mode controlling the algorithm separating inconsistent and consistent evidence.
     * @param value The mode controlling the algorithm to separation inconsistent and consistent evidence.
     * > [!NOTE]
     * > For this algorithm the default is currently {@link InconsistentEvidenceMode#QUERY_OPTIMIZED}
     */
    @Override
    public final void setInconsistentEvidenceMode(InconsistentEvidenceMode value) {
        if (this.inconsistentEvidenceMode == value) {
            return;
        }
        this.inconsistentEvidenceMode = value;
    }
}
