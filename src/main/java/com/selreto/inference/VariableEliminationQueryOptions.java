/*
 * Holds the settings read by a Variable Elimination query: terminal time, propagation method,
 * decision algorithm, cancellation, whether log likelihood and conflict are computed, and the
 * evidence modes. Each setter returns early when the value is unchanged; since a setter does
 * nothing but assign, the early return only skips a redundant assignment. The constructor fills in
 * defaults, so a fresh instance can be passed to a query without further setup.
 */
package com.selreto.inference;

import com.selreto.Cancellation;
import com.selreto.DefaultCancellation;
import com.selreto.PropagationMethod;

/** 
 * An initialized set of options for the Variable Elimination inference query operation.
 */
public final class VariableEliminationQueryOptions implements QueryOptions
{

    /// <summary>
    /// Specifies the terminal time for the query.
    /// </summary>
    public final Integer getTerminalTime()
    {
        return terminalTime;
    }

    public final void setTerminalTime(Integer value)
    { 
        // Null-safe comparison: both null returns early, and null against a value falls through to
        // assign.
        if (terminalTime == null)
        {
            if (value== null)
            {
                return;
            }
        }
        else if (terminalTime.equals(value))
        {
            return;
        }

        terminalTime = value;
    }

    /**
     * Null until set.
     */
    private Integer terminalTime;

    /// <summary>
    /// Propagation for the query.  
    /// </summary>
    public final PropagationMethod getPropagation()
    {
        return propagation;
    }

    public final void setPropagation(PropagationMethod value)
    {
        // Reference comparison is enough here because the value is an enum constant.
        if (propagation == value)
        {
            return;
        }

        propagation = value;
    }

    private PropagationMethod propagation;

    /// <summary>
    /// Decision algorithm for the query.  
    /// </summary>
    public final DecisionAlgorithm getDecisionAlgorithm()
    {
        return decisionAlgorithm;
    }

    public final void setDecisionAlgorithm(DecisionAlgorithm value)
    {
        if (decisionAlgorithm == value)
        {
            return;
        }

        decisionAlgorithm = value;
    }

    private DecisionAlgorithm decisionAlgorithm;

    /// <summary>
    /// Specifies if/how cancellation is allowed during the query.
    /// </summary>
    public final Cancellation getCancellation()
    {
        return cancellation;
    }

    public final void setCancellation(Cancellation value)
    {
        // Compared by reference, so a different Cancellation object is always stored even if it
        // behaves the same.
        if (cancellation == value)
        {
            return;
        }

        cancellation = value;
    }

    private Cancellation cancellation;

    /// <summary>
    /// Specifies whether the log likelihood is computed during the query.
    /// </summary>
    public final boolean getLogLikelihood()
    {
        return logLikelihood;
    }

    public final void setLogLikelihood(boolean value)
    {
        if (logLikelihood == value)
        {
            return;
        }

        logLikelihood = value;
    }

    /**
     * Starts false, so log likelihood is only computed when requested or forced by conflict.
     */
    private boolean logLikelihood;

    /// <summary>
    /// Specifies whether conflict is computed during the query.
    /// </summary>
    public final boolean getConflict()
    {
        return conflict;
    }

    public final void setConflict(boolean value)
    {
        if (conflict == value)
        {
            return;
        }

        conflict = value;
    }

    /**
     * Starts false, so conflict is off by default.
     */
    private boolean conflict;

    /// <summary>
    /// Specifies the query evidence mode.  
    /// </summary>
    public final QueryEvidenceMode getQueryEvidenceMode()
    {
        return queryEvidenceMode;
    }

    public final void setQueryEvidenceMode(QueryEvidenceMode value)
    {
        if (queryEvidenceMode == value)
        {
            return;
        }

        queryEvidenceMode = value;
    }

    private QueryEvidenceMode queryEvidenceMode;


    /// <summary>
    /// Specifies how a query behaves when the evidence is inconsistent.
    /// </summary>
    public final InconsistentEvidenceMode getInconsistentEvidenceMode()
    {
        return inconsistentEvidenceMode;
    }

    public final void setInconsistentEvidenceMode(InconsistentEvidenceMode value)
    {
        if (inconsistentEvidenceMode == value)
        {
            return;
        }

        inconsistentEvidenceMode = value;
    }

    private InconsistentEvidenceMode inconsistentEvidenceMode;

    /// <summary>
    /// Creates a new QueryOptions.
    /// </summary>
    public VariableEliminationQueryOptions()
    {
        // Defaults: a DefaultCancellation, retained query evidence, sum propagation, the default
        // decision algorithm and query-optimized handling of inconsistent evidence; terminal time
        // stays null.
        cancellation = new DefaultCancellation();
        queryEvidenceMode = QueryEvidenceMode.RETAIN_QUERY_EVIDENCE;
        propagation = PropagationMethod.SUM;
        decisionAlgorithm = DecisionAlgorithm.DEFAULT;
        inconsistentEvidenceMode = InconsistentEvidenceMode.QUERY_OPTIMIZED;        
    }

}
