/*
 * Declares the settings that every query options type exposes, each as a getter and setter pair.
 * They cover the propagation method, decision algorithm, cancellation, the log-likelihood and
 * conflict flags, the query evidence and inconsistent evidence modes, and the terminal time.
 * LoopyBeliefQueryOptions implements this interface and adds a tolerance of its own.
 */
package com.selreto.inference;

import com.selreto.Cancellation;
import com.selreto.PropagationMethod;

/**
 Base options for a query.
*/
public interface QueryOptions
{
    /**
     Gets the propagation method to use when running this query.
     @return The propagation method.
    */
    PropagationMethod getPropagation();

    /**
     Sets the propagation method to use when running this query.
    */
    void setPropagation(PropagationMethod value);

    /**
     Gets the decision algorithm to use when running a decision optimisation query.
     @return The decision algorithm.
    */
    DecisionAlgorithm getDecisionAlgorithm();

    /**
     Sets the decision algorithm to use when running a decision optimisation query.
    */
    void setDecisionAlgorithm(DecisionAlgorithm value);

    /**
     Gets the cancellation to use for the query.
     @return The cancellation.
    */
    Cancellation getCancellation();

    /**
     Sets the cancellation to use for the query.
    */
    void setCancellation(Cancellation value);

    /**
     Gets a value indicating whether to calculate log likelihood for the specified evidence for a query.
     @return If set to true, then calculate likelihood for the evidence for the query.
    */
    boolean getLogLikelihood();

    /**
     Sets a value indicating whether to calculate log likelihood for the specified evidence for a query.
    */
    void setLogLikelihood(boolean value);

    /**
     * Only a request flag; QueryOutput separately declares a nullable Double conflict.
     */
    boolean getConflict();

    void setConflict(boolean value);

    /**
     * LoopyBeliefQueryOptions defaults this to RETAIN_QUERY_EVIDENCE.
     */
    QueryEvidenceMode getQueryEvidenceMode();

    void setQueryEvidenceMode(QueryEvidenceMode value);

    /**
     Gets the inconsistent evidence sensitivity mode for a query.
     @return The inconsistent evidence sensitivity mode.
    */
    InconsistentEvidenceMode getInconsistentEvidenceMode();

    /**
     Sets the inconsistent evidence sensitivity mode for a query.
    */
    void setInconsistentEvidenceMode(InconsistentEvidenceMode value);

    /**
     * A boxed Integer so that null can stand for no terminal time, as in LoopyBeliefQueryOptions.
     */
    Integer getTerminalTime();

    void setTerminalTime(Integer value);
}
