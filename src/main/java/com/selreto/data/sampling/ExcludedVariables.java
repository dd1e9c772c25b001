/*
 * A List view over an internal VariableList. Each operation forwards to that list, so there is no
 * separate copy and changes appear wherever the list is used. Iteration, indexOf and the other
 * inherited list methods come from AbstractList through get and size.
 */
package com.selreto.data.sampling;

import com.selreto.Variable;

import java.util.AbstractList;

/**
 * Variables in this list will be excluded from generated data.
 */
public final class ExcludedVariables extends AbstractList<Variable> {

    ExcludedVariables(VariableList variablesInternal) {
        variables = variablesInternal;
    }

    private VariableList variables;


    @Override
    public final void add(int index, Variable element) {
        variables.insertAt(index, element);
    }


    @Override
    public final Variable remove(int index) {

		// The element is read before removal so it can be returned, as List.remove requires.
		Variable result = variables.get(index);
        variables.removeAt(index);

        return result;

    }


    @Override
    public final Variable set(int index, Variable item) {
        return variables.replaceAt(index, item);
    }


    @Override
    public final void clear() {
        variables.clear();
    }


    @Override
    public final boolean contains(Object item) {
        return variables.contains(item);
    }


    @Override
    public final Variable get(int index) {
        return variables.get(index);
    }


    @Override
    public final int size() {
        return variables.size();
    }
}
