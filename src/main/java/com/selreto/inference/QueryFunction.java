/*
 * Pairs a function output with a flag saying whether the query should compute it. The output is
 * fixed at construction, while the flag can be toggled later; its setter returns early when the
 * value is unchanged.
 */
package com.selreto.inference;

/**
 An instance for a query function.
 <para>Specify a query function to control whether to compute an output 
 function for a network.</para>
*/
public final class QueryFunction
{
    private boolean isEnabled;
    private QueryFunctionOutput functionOutput;

    public QueryFunction(QueryFunctionOutput functionOutput)
    {
        // Enabled unless the caller says otherwise.
        this(functionOutput, true);
    }

    public QueryFunction(QueryFunctionOutput functionOutput, boolean isEnabled)
    {
        // A null output is rejected, so getFunctionOutput never returns null.
        if (functionOutput == null)
            throw new NullPointerException("functionOutput");

        this.functionOutput = functionOutput;
        this.isEnabled = isEnabled;
    }

    /**
     Gets a value indicating whether compute an output function for this query.
     @return If true then compute an output function for this query.
    */
    public final boolean getIsEnabled()
    {
        return isEnabled;
    }

    /**
     Sets a value indicating whether compute an output function for this query.
    */
    public final void setIsEnabled(boolean value)
    {
        if (isEnabled == value)
            return;

        isEnabled = value;
    }

    /**
     Gets the underlying function output.
     @return The function output.
    */
    public final QueryFunctionOutput getFunctionOutput()
    {
        return functionOutput;
    }
}
