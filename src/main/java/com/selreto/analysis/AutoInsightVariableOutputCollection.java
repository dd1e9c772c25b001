/*
 * Exposes a list of auto-insight variable outputs as a read-only List. get and size delegate to
 * the wrapped list, and AbstractList rejects add, set and remove with
 * UnsupportedOperationException. The list is held as given, so later changes to it show through
 * this collection.
 */
package com.selreto.analysis;

import java.util.AbstractList;
import java.util.List;

public final class AutoInsightVariableOutputCollection extends AbstractList<AutoInsightVariableOutput> {

    AutoInsightVariableOutputCollection(List<AutoInsightVariableOutput> variableOutputs) {
        this.variableOutputs = variableOutputs;
    }

    private List<AutoInsightVariableOutput> variableOutputs;

    @Override
    public AutoInsightVariableOutput get(int index) {
        return variableOutputs.get(index);
    }

    @Override
    public int size() {
        return variableOutputs.size();
    }

    /**
     * The parent object for this AutoInsightVariableOutputCollection.
     */
    public AutoInsightOutput getParent() {
        return parent;
    }
    
    /**
     * Package-private, so only code in this package can set the parent.
     */
    final void setParent(AutoInsightOutput value) {
        parent = value;
    }
    
    private AutoInsightOutput parent;
}
