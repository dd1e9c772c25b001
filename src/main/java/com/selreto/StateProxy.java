/*
 * Builds a read-only snapshot of a state for expressions, copying its index, name, description and
 * value at construction, so later edits to the state are not reflected.
 */
package com.selreto;

/**
 * Specify the 'members' of <code>State</code> that we can access in expressions.
 */
@ExpressionTypePresent
final class StateProxy {

    StateProxy(State state, VariableProxy variableProxy) {
        this.Index = state.getIndex();
        this.Name = state.getName();
        this.Description = state.getDescription();
        this.Variable = variableProxy;
        // Interval values are wrapped in an IntervalProxy, and Boolean, Integer and null pass
        // through unchanged. Any other value throws UnsupportedOperationException, including a
        // Double or String that State itself accepts.
        if (state.getValue() instanceof Interval) {
            this.Value = new IntervalProxy((Interval) state.getValue());
        } else if (state.getValue() instanceof Boolean || state.getValue() instanceof Integer || state.getValue() == null) {
            this.Value = state.getValue();
        } else {
            throw new UnsupportedOperationException(new StringBuilder().append("State value [").append(state.getValue()).append("] with type [").append(state.getValue().getClass()).append("] not supported").toString());
        }
    }

    @ExpressionMemberPresent
    public final int Index;

    @ExpressionMemberPresent
    public final String Name;

    @ExpressionMemberPresent
    public final String Description;

    @ExpressionMemberPresent
    public final Object Value;

    @ExpressionMemberPresent
    public final VariableProxy Variable;
}
