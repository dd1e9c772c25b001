package com.selreto.learning.structure;

import com.selreto.Variable;

/**
 * Single feature selection test.
 * <p/>
 * Holds one minus the p-value of the test and, optionally, the mutual information.
 *
 */
public final class FeatureSelectionTest {
    /**
     * Returns the variable tested.
     *
     * @return the variable tested.
     */
    public Variable getVariable(){
        return this.variable;
    }
    private Variable variable;

    /**
     * Returns the target of the test.
     *
     * @return the target of the test.
     */
    public Variable getTarget(){
        return this.target;
    }
    private Variable target;

    /**
     * Temporal order for temporal variables. Will be null for non-temporal targets.
     *
     */
    public Integer getTemporalOrder(){
        return this.temporalOrder;
    }
    private Integer temporalOrder;

    /**
     * One minus the p-value of the test. May be null.
     *
     */
    public Double getOneMinusPValue(){
        return this.oneMinusPValue;
    }
    private Double oneMinusPValue;

    /**
     * The computed mutual information. May be null.
     *
     */
    public Double getMutualInformation(){
        return this.mutualInformation;
    }
    private Double mutualInformation;

    FeatureSelectionTest(Variable variable, Variable target, Integer temporalOrder, Double oneMinusPValue, Double mutualInformation){
        this.variable=variable;
        this.target=target;
        this.temporalOrder=temporalOrder;
        this.oneMinusPValue=oneMinusPValue;
        this.mutualInformation=mutualInformation;
    }

    /**
     * Tests whether the variable is a feature at the specified significance level.
     * <p/>
     * If the p-value is null then false will be returned.
     *
     * @param significanceLevel The significance level, a value between 0 and 1.
     * @return true if the variable is a feature at the specified significance level.
     */
    public boolean isFeature(double significanceLevel){
        if(this.oneMinusPValue !=null) {
            return !IndependenceResult.isIndependent(1 - this.oneMinusPValue, significanceLevel);
        }
        return false;
    }
}
