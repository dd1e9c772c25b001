/*
 * Holds the result for one target state: the target, its probability, whether the figures came
 * from sampling, the target interval when the target is continuous, and one output per test
 * variable. The constructor links the variable output collection back to this object as its
 * parent.
 */
package com.selreto.analysis;

import com.selreto.Interval;
import com.selreto.State;

/**
 * Output of an AutoInsight calculation for a target state.
 */
public final class AutoInsightOutput
{
    private State target;
    /**
     * For sampled outputs this is the state's share of sample weight. For exact outputs it is the
     * target state's marginal under the caller's evidence.
     */
    private double targetProbability;
    private AutoInsightVariableOutputCollection variableOutputs;

    /**
     * Only set if this is a continuous target
     */
    private Interval<Double> continuousTargetInterval;
    /**
     * True for results built by sampling and false for results from exact inference.
     */
    private boolean isApproximate;

    AutoInsightOutput(final State target, final Interval<Double> continuousTargetInterval, final double targetProbability, final boolean isApproximate, final AutoInsightVariableOutputCollection variableOutputs)
    {
        this.variableOutputs = variableOutputs;
        this.target = target;

        // The interval is null for outputs from the exact path.
        setIsApproximate(isApproximate);
        setContinuousTargetInterval(continuousTargetInterval);
        this.targetProbability = targetProbability;

        //TODO do we need this while target is attached twice?
        variableOutputs.setParent(this);
    }

    public final State getTarget()
    {
        return target;
    }

    public final Interval<Double> getContinuousTargetInterval()
    {
        return continuousTargetInterval;
    }

    public final void setContinuousTargetInterval(Interval<Double> value)
    {
        continuousTargetInterval = value;
    }

    public final boolean getIsApproximate()
    {
        return isApproximate;
    }

    public final void setIsApproximate(boolean value)
    {
        isApproximate = value;
    }

    public final double getTargetProbability()
    {
        return targetProbability;
    }

    public final AutoInsightVariableOutputCollection getVariableOutputs()
    {
        return variableOutputs;
    }
}
