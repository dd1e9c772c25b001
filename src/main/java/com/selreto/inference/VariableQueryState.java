/*
 * Mutable per-variable query state holding the evidence and intervention kinds, temporal evidence
 * info, indexed values, a numeric value and weights, all as public fields.
 */
package com.selreto.inference;

import com.selreto.TemporalType;
import com.selreto.Variable;

final class VariableQueryState {
    public VariableQueryState(Variable variable) {

        // A null variable throws before any field is set.
        if (variable == null) {
            throw new NullPointerException("variable");
        }

        this.evidenceType = EvidenceType.NONE;
        this.interventionType = InterventionType.NONE;
        this.variableInfo = new TemporalEvidence(variable);
        this.indexedValues = new CircularLinkedListNode<Integer>(variable.getIndex());

        // A node of TEMPORAL type marks intervention as not applicable instead of NONE, and a
        // variable with no node keeps NONE.
        if (variable.getNode() != null && variable.getNode().getTemporalType() == TemporalType.TEMPORAL) {
            this.interventionType = InterventionType.NOT_APPLICABLE;
        }
    }

    public EvidenceType evidenceType;
    public InterventionType interventionType;
    public TemporalEvidence variableInfo;
    public CircularLinkedListNode<Integer> indexedValues;
    public Double numericValue;
    public double[] weights;
}
