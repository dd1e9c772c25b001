package com.selreto.analysis;

import com.selreto.VariableContext;

/**
 * Represents Value of Information output.
 */
public final class ValueOfInformationTestOutput {

    ValueOfInformationTestOutput(VariableContext variable, double hypothesisStatistic, ValueOfInformationKind kind, Double
            hypothesisImprovement) {
        this.variable = variable;
        this.hypothesisStatistic = hypothesisStatistic;
        this.kind = kind;
        this.hypothesisImprovement = hypothesisImprovement;

    }

    private VariableContext variable;

    /**
     * The test variable.
     */
    public final VariableContext getVariable() {
        return variable;
    }

    private ValueOfInformationKind kind;

    /**
     * The kind of value of information output.
     */
    public final ValueOfInformationKind getKind() {
        return kind;
    }

    private double hypothesisStatistic;

    /**
     * The resulting statistic (entropy or expected utility) for the hypothesis when the test variable is known.
     */
    public final Double getHypothesisStatistic() {
        return hypothesisStatistic;
    }

    private Double hypothesisImprovement;

    /**
     * The improvement gained by knowing the test variable relative to the statistic (entropy or expected utility) of
     * the hypothesis variable without knowing the test variable. This will be null for continuous mutual information
     * calculations.
     */
    public final Double getHypothesisImprovement() {
        return hypothesisImprovement;
    }
}
