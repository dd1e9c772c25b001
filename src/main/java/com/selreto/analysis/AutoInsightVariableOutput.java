/*
 * Holds the per-variable result of an auto-insight analysis: the variable, its Kullback-Leibler
 * and Jensen-Shannon divergences, its distribution given the target, and its per-state outputs.
 * Only code in this package can create instances, because the constructor is package-private, and
 * afterwards they are read through getters alone. The constructor links the state output
 * collection back to this object as its parent, so building one connects both ends.
 */
package com.selreto.analysis;

import com.selreto.Distribution;
import com.selreto.Variable;

public final class AutoInsightVariableOutput {
    /**
     * Only the variable is required. The divergences, the distribution and the state outputs may
     * each be null, and their getters then return null.
     */
    AutoInsightVariableOutput(Variable variable, Double klDivergence, Double jsDivergenceBits, Distribution probabilityGivenTarget, AutoInsightStateOutputCollection stateOutputs) {
        if (variable == null) throw new NullPointerException("variable");
        this.variable = variable;
        this.klDivergence = klDivergence;
        this.jsDivergenceBits = jsDivergenceBits;
        this.probabilityGivenTarget = probabilityGivenTarget;
        this.stateOutputs = stateOutputs;
        // A null state collection is allowed and just skips the parent link.
        if (stateOutputs != null)
            stateOutputs.setParent(this);
    }

    /**
     * The parent object for this AutoInsightVariableOutput.
     */
    public AutoInsightVariableOutputCollection getParent() {
        return null;
    }

    /**
     * The probability distribution of this variable given the target.
     */
    public Distribution getProbabilityGivenTarget() {
        return probabilityGivenTarget;
    }

    /**
     * Describes this variable for each state.
     */
    public AutoInsightStateOutputCollection getStateOutputs() {
        return stateOutputs;
    }

    /**
     * The Kullback-Leibler divergence for this variable.
     */
    public Double getKLDivergence() {
        return klDivergence;
    }

    /**
     * The Jensen-Shannon divergence for this variable, in bits.
     */
    public Double getJSDivergenceBits() {
        return jsDivergenceBits;
    }

    private Variable variable;
    /**
     * The variable.
     */
    public Variable getVariable() {
        return variable;
    }

    private Double klDivergence;
    private Double jsDivergenceBits;
    private AutoInsightStateOutputCollection stateOutputs;
    private Distribution probabilityGivenTarget;
}
