/*
 * Holds the settings a loopy belief query runs with: cancellation, log-likelihood and conflict
 * flags, evidence handling modes, propagation method, decision algorithm, an optional terminal
 * time and a convergence tolerance. Every value starts from its field initializer, so a new
 * instance is usable without calling any setter. Each setter compares the incoming value with the
 * stored one and returns early when they match. Only setTolerance validates its argument. The
 * tolerance accessors exist only on this class, while the rest are reached through the
 * QueryOptions interface.
 */
package com.selreto.inference;

import com.selreto.Cancellation;
import com.selreto.DefaultCancellation;
import com.selreto.PropagationMethod;

import java.util.Objects;

/**
 Options related to increasing or decreasing the time taken for queries made using a loopy belief algorithm.
*/
public final class LoopyBeliefQueryOptions
    implements QueryOptions
{
    /**
     * Nothing is set here; every default comes from the field initializers below, which run before
     * this body.
     */
    public LoopyBeliefQueryOptions()
    {

    }

    /**
     * Each instance gets its own DefaultCancellation object, so two options objects share a
     * cancellation only if the same one is passed to setCancellation.
     */
    private Cancellation cancellation = new DefaultCancellation();
    private boolean logLikelihood;
    private boolean conflict;
    /**
     * Query evidence is retained unless setQueryEvidenceMode says otherwise.
     */
    private QueryEvidenceMode queryEvidenceMode = QueryEvidenceMode.RETAIN_QUERY_EVIDENCE;
    private PropagationMethod propagation = PropagationMethod.SUM;
    /**
     * Boxed so that null can mean no terminal time, which is the default.
     */
    private Integer terminalTime;
    private DecisionAlgorithm decisionAlgorithm = DecisionAlgorithm.DEFAULT;
    private InconsistentEvidenceMode inconsistentEvidenceMode = InconsistentEvidenceMode.QUERY_OPTIMIZED;
    /**
     * Zero is accepted; setTolerance rejects only values below zero.
     */
    private double tolerance = 0.001;
    private double lowerBound = 0.0;

    /**
     Relative tolerance for convergence.
     <para>The default is 0.001.</para>
     @return The relative tolerance.
    */

    public final double getTolerance()
    {
        return tolerance;
    }

    /**
     Relative tolerance for convergence.
     <para>The default is 0.001.</para>
    */
    public final void setTolerance(double value)
    {
        // The equality check runs before validation, so setting the current value again returns
        // before any check is made.
        if (tolerance == value)
            return;

        // For example, -0.01 throws IllegalArgumentException and leaves the stored tolerance
        // unchanged, while 0 is stored.
        if (value < 0)
            throw new IllegalArgumentException("Value cannot be negative.");

        tolerance = value;
    }

    /**
     Gets the terminal time for the query.
     <para>The default is no terminal time.</para>
     @return The terminal time for the query.
    */
    @Override
    public final Integer getTerminalTime()
    {
        return terminalTime;
    }

    /**
     Sets the terminal time for the query.
     <para>The default is no terminal time.</para>
    */
    @Override
    public final void setTerminalTime(Integer value)
    {
        // Objects.equals is needed because the value is a boxed Integer and == would compare
        // object identity; it also treats two nulls as equal, so clearing an already absent
        // terminal time returns early.
        if (Objects.equals(terminalTime, value))
            return;

        terminalTime = value;
    }

    /**
     Gets the propagation method to use when running this query.
     @return The propagation method.
    */
    @Override
    public final PropagationMethod getPropagation()
    {
        return propagation;
    }

    /**
     Sets the propagation method to use when running this query.
    */
    @Override
    public final void setPropagation(PropagationMethod value)
    {
        // Enum constants are singletons, so == is a sound equality test here and in the other enum
        // setters.
        if (propagation == value)
            return;

        propagation = value;
    }

    /**
     Gets the decision algorithm to use when running a decision optimisation query.
     <para>The default is [DecisionAlgorithm.DEFAULT].</para>
     @return The decision algorithm.
    */
    @Override
    public final DecisionAlgorithm getDecisionAlgorithm()
    {
        return decisionAlgorithm;
    }

    /**
     Sets the decision algorithm to use when running a decision optimisation query.
     <para>The default is [DecisionAlgorithm.DEFAULT].</para>
    */
    @Override
    public final void setDecisionAlgorithm(DecisionAlgorithm value)
    {
        if (decisionAlgorithm == value)
            return;

        decisionAlgorithm = value;
    }

    /**
     Gets the cancellation to use for the query.
     <para>The default is [DefaultCancellation].</para>
     @return The cancellation.
    */
    @Override
    public final Cancellation getCancellation()
    {
        return cancellation;
    }

    /**
     Sets the cancellation to use for the query.
     <para>The default is [DefaultCancellation].</para>
    */
    @Override
    public final void setCancellation(Cancellation value)
    {
        // Reference comparison: passing the same Cancellation object does nothing, while any other
        // object, null included, replaces the stored one.
        if ( cancellation == value)
            return;

        cancellation = value;
    }

    /**
     Gets a value indicating whether to calculate log likelihood for the specified evidence for a query.
     @return If set to true, then calculate likelihood for the evidence for the query.
    */
    @Override
    public final boolean getLogLikelihood()
    {
        return logLikelihood;
    }

    /**
     Sets a value indicating whether to calculate log likelihood for the specified evidence for a query.
    */
    @Override
    public final void setLogLikelihood(boolean value)
    {
        if (logLikelihood == value)
            return;

        logLikelihood = value;
    }

    @Override
    public final boolean getConflict()
    {
        return conflict;
    }

    @Override
    public final void setConflict(boolean value)
    {
        if (conflict == value)
            return;

        conflict = value;
    }

    @Override
    public final QueryEvidenceMode getQueryEvidenceMode()
    {
        return queryEvidenceMode;
    }

    @Override
    public final void setQueryEvidenceMode(QueryEvidenceMode value)
    {
        if (queryEvidenceMode == value)
            return;

        queryEvidenceMode = value;
    }

    /**
     Gets the inconsistent evidence sensitivity mode for a query.
     <para>The default is [InconsistentEvidenceMode.QUERY_OPTIMIZED].</para>
     @return The inconsistent evidence sensitivity mode.
    */
    @Override
    public final InconsistentEvidenceMode getInconsistentEvidenceMode()
    {
        return inconsistentEvidenceMode;
    }

    /**
     Sets the inconsistent evidence sensitivity mode for a query.
     <para>The default is [InconsistentEvidenceMode.QUERY_OPTIMIZED].</para>
    */
    @Override
    public final void setInconsistentEvidenceMode(InconsistentEvidenceMode value)
    {
        if (inconsistentEvidenceMode == value)
            return;

        inconsistentEvidenceMode = value;
    }
}
