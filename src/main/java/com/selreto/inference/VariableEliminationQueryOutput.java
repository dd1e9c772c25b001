/*
 * Carries the log likelihood and conflict produced by a query. Both start null and are set back to
 * null by reset, which the engine calls before evaluating, so a value that was not requested reads
 * as null.
 */
package com.selreto.inference;

/** 
 * Output from query operations for Variable Elimination algorithm.
 * @see com.selreto.inference.Inference#query
 */
public final class VariableEliminationQueryOutput implements QueryOutput
{
    /** 
     * Gets the log-likelihood for the query, note this is only valid when LogLikelihood is
     * selected in {@link com.selreto.inference.QueryOptions#setLogLikelihood(boolean)}.
     * 
     * @return Gets the log-likelihood for the query, note this is only valid when LogLikelihood is
     * selected in {@link com.selreto.inference.QueryOptions#setLogLikelihood}.
     */
    @Override
    public final Double getLogLikelihood()
    {
        // Null unless the query was asked for log likelihood.
        return logLikelihood;
    }

    /** 
     * Sets the log-likelihood for the query, note this is only valid when LogLikelihood is
     * selected in {@link com.selreto.inference.QueryOptions#setLogLikelihood}.
     * 
     * @param value - the value of the log-likelihood for the query
     */
    @Override
    public final void setLogLikelihood(Double value)
    {
        // Null is accepted and means no value.
        logLikelihood = value;
    }

    private Double logLikelihood;

    /** 
     * Conflict for the query, note this is only valid when Conflict
     * is selected in {@link com.selreto.inference.QueryOptions#setConflict}.  
     * 
     * @return Conflict for the query, note this is only valid when Conflict
     * is selected in {@link com.selreto.inference.QueryOptions#setConflict}.
     */
    
    @Override
    public final Double getConflict()
    {
        // Null unless the query was asked for conflict.
        return conflict;
    }

    /** 
     * Sets the conflict for the query, note this is only valid when Conflict
     * is selected in {@link com.selreto.inference.QueryOptions#setConflict}.
     * 
     * @param value - the value of the conflict for the query
     */
    @Override
    public final void setConflict(Double value)
    {
        conflict = value;
    }

    private Double conflict;

    /** 
     * Resets this instance to its default state.
     */
    @Override
    public final void reset()
    {
        // Both values are cleared, so anything not recomputed reads as null afterwards.
        logLikelihood=null;
        conflict=null;
    }
}
