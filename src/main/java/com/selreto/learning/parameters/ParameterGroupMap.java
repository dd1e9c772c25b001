/*
 * Maps each evidence kind to a parameter spec for one distribution, and keeps an owning spec.
 * Specs are put by kind, so a later spec with the same kind replaces an earlier one.
 */
package com.selreto.learning.parameters;

import com.selreto.Distribution;

import java.util.HashMap;
import java.util.List;

final class ParameterGroupMap extends HashMap<EvidenceKind, ParameterSpec>
{
    private Distribution distribution;

    private ParameterSpec owner;

    /**
     * Null specs throw NullPointerException, a null owner throws IllegalStateException through
     * setOwner, and the distribution may be null.
     */
    public ParameterGroupMap(List<ParameterSpec> specs, ParameterSpec owner, Distribution distribution)
    {
        if (specs == null)
        {
            throw new NullPointerException();
        }
        setOwner(owner);
        this.distribution = distribution;
        for (ParameterSpec ps : specs)
        {
            put(ps.getKind(), ps);
        }
    }

    public final Distribution getDistribution()
    {
        return distribution;
    }
    public final ParameterSpec getOwner()
    {
        return owner;
    }
    public final void setOwner(ParameterSpec value)
    {
        if (value == null)
        {
            throw new IllegalStateException();
        }
        owner = value;
    }
}
