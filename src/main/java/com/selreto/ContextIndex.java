/*
 * Pairs a variable context of a table with its position among the table's sorted variables, so
 * that a row's state array (in sorted order) can be read for that context.
 */
package com.selreto;

final class ContextIndex {
    private final VariableContext context;
    private final int index;

    ContextIndex(VariableContext context, int index) {
        this.context = context;
        this.index = index;
    }

    /**
     * Gets the variable context.
     */
    public final VariableContext getContext() {
        return context;
    }

    /**
     * Gets the position of the context among the table's sorted variables.
     */
    public final int getIndex() {
        return index;
    }
}
