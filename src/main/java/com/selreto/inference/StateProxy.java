/*
 * Fixed snapshot of a State's index, name, description and value, linked to a VariableProxy, with
 * each member marked as present for expressions.
 */
package com.selreto.inference;

import com.selreto.Interval;
import com.selreto.State;

@SuppressWarnings("FieldNameHidesFieldInSuperclass")
@ExpressionTypePresent
final class StateProxy {

	StateProxy(final State state, VariableProxy variableProxy) {
			this.Index = state.getIndex();
			this.Name = state.getName();
			this.Description = state.getDescription();
			this.Variable = variableProxy;
			// An Interval value is wrapped in an IntervalProxy; Boolean, Integer and null values
			// are kept as they are, and any other type throws UnsupportedOperationException.
			if (state.getValue() instanceof Interval) {
					this.Value = new IntervalProxy((Interval) state.getValue());
			}
			else if (state.getValue() instanceof Boolean || state.getValue() instanceof Integer || state.getValue() == null){
					this.Value = state.getValue();
			}
			else {
					throw new UnsupportedOperationException("State value [" + state.getValue() + "] with type [" + state.getValue().getClass() + "] not supported");
			}
	}

	@ExpressionMemberPresent
	public final int Index ;

	@ExpressionMemberPresent
	public final String Name;

	@ExpressionMemberPresent
	public final String Description;

	@ExpressionMemberPresent
	public final Object Value;

	@ExpressionMemberPresent
	public final VariableProxy Variable;
}
