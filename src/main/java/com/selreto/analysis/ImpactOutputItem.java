package com.selreto.analysis;

import java.util.List;

/** The impact analysis output object for a specific evidence item or subset. */
public final class ImpactOutputItem {
    private List<Boolean> evidenceFlags;
    private Double stateProbability;
    private Double stateThisDiffNone;
    private Double stateAllDiffThis;
    private Double stateThisLiftNone;
    private Double stateAllLiftThis;
    private Double klDivergenceFromNone;
    private Double klDivergenceToAll;

    ImpactOutputItem(
            List<Boolean> evidenceFlags,
            Double stateProbability,
            Double stateThisDiffNone,
            Double stateAllDiffThis,
            Double stateThisLiftNone,
            Double stateAllLiftThis,
            Double klDivergenceFromNone,
            Double klDivergenceToAll) {
        this.evidenceFlags = evidenceFlags;
        this.stateProbability = stateProbability;
        this.stateThisDiffNone = stateThisDiffNone;
        this.stateAllDiffThis = stateAllDiffThis;
        this.stateThisLiftNone = stateThisLiftNone;
        this.stateAllLiftThis = stateAllLiftThis;
        this.klDivergenceFromNone = klDivergenceFromNone;
        this.klDivergenceToAll = klDivergenceToAll;
    }

    /** Boolean flags indicating each evidence node in the subset. */
    public final List<Boolean> getEvidenceFlags() {
        return evidenceFlags;
    }

    /** The probability of the analysis state for this evidence item or subset. */
    public final Double getStateProbability() {
        return stateProbability;
    }

    /** Difference between the state probability given this evidence subset, and the state probability given no evidence. */
    public final Double getStateThisDiffNone() {
        return stateThisDiffNone;
    }

    /** Difference between the state probability given all evidence, and the state probability given this evidence subset. */
    public final Double getStateAllDiffThis() {
        return stateAllDiffThis;
    }

    /** Lift between the state probability given this evidence subset, and the state probability given no evidence. */
    public final Double getStateThisLiftNone() {
        return stateThisLiftNone;
    }

    /** Lift between the state probability given all evidence, and the state probability given this evidence. */
    public final Double getStateAllLiftThis() {
        return stateAllLiftThis;
    }

    /** Kullback-Leibler divergence of the probability distribution given this evidence subset, and the probability distribution given no evidence. */
    public final Double getKLDivergenceFromNone() {
        return klDivergenceFromNone;
    }

    /** Kullback-Leibler divergence of the probability distribution given all evidence, and the probability distribution given this evidence subset. */
    public final Double getKLDivergenceToAll() {
        return klDivergenceToAll;
    }
}
