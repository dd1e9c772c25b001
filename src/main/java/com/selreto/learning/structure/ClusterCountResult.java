/*
 * Mutable holder that pairs a ClusterCountOutput with an array of doubles. Both start null and are
 * stored and returned by reference, with no checks.
 */
package com.selreto.learning.structure;

import com.selreto.analysis.ClusterCountOutput;

final class ClusterCountResult
{
    private ClusterCountOutput output;

    public final ClusterCountOutput getOutput()
    {
        return output;
    }

    public final void setOutput(ClusterCountOutput value)
    {
        output = value;
    }

    private double[] values;

    public final double[] getValues()
    {
        return values;
    }

    public final void setValues(double[] value)
    {
        values = value;
    }

}
