/*
 * Exposes a variable's states to expressions as StateProxy wrappers. There is one wrapper per
 * state, in the order the variable returns them, and all share the same VariableProxy; a lookup by
 * name resolves through the variable.
 */
package com.selreto.inference;

import com.selreto.State;
import com.selreto.Variable;

import java.util.ArrayList;
import java.util.List;

@ExpressionTypePresent
final class StatesProxy {
    private Variable variable;
    private List<StateProxy> states = new ArrayList<StateProxy>();
    @ExpressionMemberPresent
    public final int Count;

    StatesProxy(Variable v, VariableProxy variableProxy) {
        variable = v;

        for (State state : v.getStates()) {
            states.add(new StateProxy(state, variableProxy));
        }

        // Count is fixed here and does not follow later changes to the variable's states.
        Count = v.getStates().size();
    }

    @ExpressionMemberPresent
    public final StateProxy Get(int index) {
        return states.get(index);
    }

    @ExpressionMemberPresent
    public final StateProxy Get(String name, boolean throwIfNotFound) {
        State s;
        // With throwIfNotFound false, a missing name gives null.
        if ((s = variable.getStates().get(name, throwIfNotFound)) == null) {
            return null;
        }
        // This relies on the list order built in the constructor matching each state's index.
        return states.get(s.getIndex());
    }

    @ExpressionMemberPresent
    public final StateProxy First() {
        // On a variable with no states this throws IndexOutOfBoundsException, as Last does.
        return states.get(0);
    }

    @ExpressionMemberPresent
    public final StateProxy Last() {
        return states.get(states.size() - 1);
    }
}
