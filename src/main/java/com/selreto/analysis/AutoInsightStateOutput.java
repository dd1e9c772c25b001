package com.selreto.analysis;

import com.selreto.State;

/**
 * Calculation output for a combination of target, test variable, and test state.
 */
public final class AutoInsightStateOutput
{
    private State state;
    private Double probability;
    private Double probabilityGivenTarget;
    private Double probabilityTargetGivenThis;
    private Double lift;
    private Double difference;

    AutoInsightStateOutput(final State state, final Double probability, final Double probabilityGivenTarget, final Double probabilityTargetGivenThis, final Double difference, final Double lift)
    {
        this.state = state;
        this.probability = probability;
        this.probabilityGivenTarget = probabilityGivenTarget;
        this.probabilityTargetGivenThis = probabilityTargetGivenThis;
        this.difference = difference;
        this.lift = lift;
    }

    /**
     * Gets the parent output collection; always null.
     */
    public final AutoInsightStateOutputCollection getParent()
    {
        return null;
    }

    /**
     * Gets the result state.
     */
    public final State getState()
    {
        return state;
    }

    /**
     * Probability of the target state, given the state's variable has this particular state.
     * <p>
     * Only supported for discrete test variables.
     */
    public final Double getProbabilityTargetGivenThis()
    {
        return probabilityTargetGivenThis;
    }

    /**
     * The marginal probability of the state's variable having this particular state.
     * <p>
     * Only supported for discrete test variables.
     */
    public final Double getProbability()
    {
        return probability;
    }

    /**
     * The probability of the state's variable having this particular state, given the target is set.
     * <p>
     * Only supported for discrete test variables.
     */
    public final Double getProbabilityGivenTarget()
    {
        return probabilityGivenTarget;
    }

    /**
     * Gets the discrete lift of this state.
     *
     * <p>
     *     Only supported for discrete test variables.
     * </p>
     */
    public final Double getLift()
    {
        return lift;
    }

    /**
     * Gets the discrete difference of this state.
     *
     * <p>
     *     Only supported for discrete test variables.
     * </p>
     */
    public final Double getDifference()
    {
        return difference;
    }
}
