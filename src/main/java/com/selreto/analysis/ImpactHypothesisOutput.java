package com.selreto.analysis;

/**
 * The value of a hypothesis
 */
public final class ImpactHypothesisOutput {
    /**
     * Gets the probability of the state having no evidence. If there is no valid state (or combination) null is returned.
     */
    private Double stateProbabilityNone;

    /**
     * Gets the probability of the state having  all evidence. If there is no valid state (or combination) null is returned.
     */
    private Double stateProbabilityAll;

    ImpactHypothesisOutput(Double stateProbabilityNone, Double stateProbabilityAll) {
      this.stateProbabilityNone = stateProbabilityNone;
      this.stateProbabilityAll = stateProbabilityAll;
    }

    public Double getStateProbabilityNone() {
      return stateProbabilityNone;
    }

    public Double getStateProbabilityAll() {
      return stateProbabilityAll;
    }
}
