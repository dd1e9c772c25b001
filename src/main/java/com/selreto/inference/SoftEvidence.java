/*
 * Turns a target table and a prior table into a normalized factor by dividing entry by entry and
 * rescaling to sum 1, so the prior multiplied by the factor is proportional to the target.
 */
package com.selreto.inference;

import com.selreto.Table;

/**
 * Helper class for producing soft evidence.
 */
public final class SoftEvidence {

    private SoftEvidence() {
    }

    /**
     * Calculates the factor required to interpolate prior to target.
     *
     * @return A new discrete table.
     */
    public static Table divideByPrior(Table target, Table prior) {
        if (target == null) {
            throw new NullPointerException("target");
        }
        if (prior == null) {
            throw new NullPointerException("prior");
        }
        // Both tables must have the same number of variables, and the target must contain every
        // variable of the prior.
        if (!(target.getSortedVariables().size() == prior.getSortedVariables().size() && target.getSortedVariables().containsAll(prior.getSortedVariables(), false))) {
            throw new IllegalArgumentException("target and prior distributions do not contain the same variables/times.");
        }
        Table ER = target.copy().getTable();
        double Z = 0;
        for (int i=0;i<target.size();i++) {
            // A zero prior is allowed only where the target is also zero, and the entry then stays
            // zero.
            if (prior.get(i) == 0) {
                if (ER.get(i) != 0) {
                    // can only set to zero
                    throw new IllegalStateException("Cannot divide a non zero target probability by a zero prior probability");
                }
                else {
                    // avoid divide by zero
                }
            }
            else {
                ER.set(i, (ER.get(i) / prior.get(i)));
            }
            Z += ER.get(i);
        }
        // If every ratio is zero the factor cannot be normalized.
        if (Z == 0) {
            throw new IllegalStateException("Invalid soft evidence.  All zero.");
        }
        // renormalize
        for (int i=0;i<ER.size();i++) {
            ER.set(i ,(ER.get(i) / Z));
        }
        return ER;
    }
}
