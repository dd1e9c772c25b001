/*
 * A read-only list view over the state outputs given at construction, one per test-variable state,
 * with a link back to the variable output that owns it. Only get and size are overridden, so
 * AbstractList's mutators throw.
 */
package com.selreto.analysis;

import java.util.AbstractList;
import java.util.List;

public final class AutoInsightStateOutputCollection extends AbstractList<AutoInsightStateOutput>
{
    private List<AutoInsightStateOutput> stateOutputs;
    private AutoInsightVariableOutput parent;

    AutoInsightStateOutputCollection(final List<AutoInsightStateOutput> stateOutputs)
    {
        // The list is stored without copying, so later changes to it show through this view.
        this.stateOutputs = stateOutputs;
    }

    /**
     * Gets the variable output that this collection belongs to.
     */
    public final AutoInsightVariableOutput getParent()
    {
        return parent;
    }

    final void setParent(AutoInsightVariableOutput parent) {
        this.parent = parent;
    }

    @Override
    public final AutoInsightStateOutput get(int i)
    {
        return stateOutputs.get(i);
    }

    @Override
    public final int size() {
        return stateOutputs.size();
    }
}
