package com.selreto.analysis;

import java.util.Collections;
import java.util.List;

/**
 * Represents the result of a Value of Information query.
 */
public final class ValueOfInformationOutput {

    ValueOfInformationOutput(double hypothesisStatistic, List<ValueOfInformationTestOutput> testOutputs) {
        this.hypothesisStatistic = hypothesisStatistic;
        this.testOutputs = Collections.unmodifiableList(testOutputs);
    }

    private double hypothesisStatistic;

    /**
     * The statistic (entropy or expected utility) of the hypothesis variable.
     */
    public final double getHypothesisStatistic() {
        return hypothesisStatistic;
    }

    private List<ValueOfInformationTestOutput> testOutputs;

    /**
     * The Value of Information output for each test variable.
     */
    public final List<ValueOfInformationTestOutput> getTestOutputs() {
        return testOutputs;
    }

}
