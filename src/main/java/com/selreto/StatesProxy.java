/*
 * Builds one StateProxy per state of a variable, in collection order, and exposes them to
 * expressions by position, by name, or as first and last. Count is fixed at construction.
 */
package com.selreto;

import java.util.ArrayList;
import java.util.List;

@ExpressionTypePresent
final class StatesProxy {

	StatesProxy(Variable variable, VariableProxy variableProxy) {
		this.variable = variable;
		for (State state : variable.getStates()) {
			this.stateProxies.add(new StateProxy(state, variableProxy));    
		}
		this.Count = variable.getStates().size();
	}
	
	private List<StateProxy> stateProxies = new ArrayList<StateProxy>();
	private Variable variable;
	
	@ExpressionMemberPresent
	public final int Count;
	
	@ExpressionMemberPresent
	public final StateProxy Get(int index) {
		return stateProxies.get(index);
	}
	
	@ExpressionMemberPresent
	public final StateProxy Get(String name, boolean throwIfNotFound) {
		// The name lookup uses the live state collection, then relies on the state's index
		// matching its position in the snapshot list.
		State state = variable.getStates().get(name, throwIfNotFound);
		if (state == null) {
			return null;
		}
		return stateProxies.get(state.getIndex());
	}
	
	@ExpressionMemberPresent
	public final StateProxy First() {
		// With no states this throws IndexOutOfBoundsException, as Last does.
		return this.stateProxies.get(0);
	}
	
	@ExpressionMemberPresent
	public final StateProxy Last() {
		return this.stateProxies.get(this.stateProxies.size() - 1);
	}
}
