/*
 * Wraps a Distribution so it can act as a hash-map key. Keys compare by the distribution's sorted
 * variable list rather than by object identity. The matchTime flag decides whether each variable's
 * time must also match.
 */
package com.selreto.learning.structure;

import com.selreto.Distribution;
import com.selreto.VariableContext;

final class DistributionKey {
    private boolean matchTime = true;
    private Distribution distribution;

    /**
     * Null is rejected up front, so equals and hashCode can use the distribution without checks.
     */
    public DistributionKey(Distribution distribution, boolean matchTime) {
        if (distribution==null) {
            throw new NullPointerException();
        }
        this.distribution = distribution;
        this.matchTime = matchTime;
    }

    @Override
    public boolean equals(Object obj) {

        if (obj==null)
            return false;

        if (! (obj instanceof DistributionKey)) {
            return false;
        }

        Distribution local = this.distribution;
        Distribution other = ((DistributionKey) obj).distribution;

        // Equal sizes plus containment count as equality. The matchTime flag of this key, not the
        // other key's, decides whether times must agree.
        if (local.getSortedVariables().size()!=other.getSortedVariables().size()) {
            return false;
        }

        return local.getSortedVariables().containsAll(other.getSortedVariables(),matchTime);

    }

    @Override
    public int hashCode() {
        Distribution d = this.distribution;
        int hash = 0;
        for (int i=0;i<d.getSortedVariables().size();i++) {
            VariableContext vc = d.getSortedVariables().get(i);
            hash += vc.getVariable().hashCode();
            // The hash is an order-independent sum, and time is added only when matchTime is set,
            // so keys that equals treats as equal land in the same bucket.
            if (matchTime && vc.getTime()!=null) {
                hash += vc.getTime().hashCode();
            }
        }
        return hash;
    }
}
