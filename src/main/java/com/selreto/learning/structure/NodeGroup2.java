/*
 * Gathers the variables that belong to one node and makes them share one value type, fixed by the
 * first variable added. Callers see the variables only through a read-only view, and each group
 * owns an EdgeList built around itself.
 */
package com.selreto.learning.structure;

import com.selreto.Node;
import com.selreto.Variable;
import com.selreto.VariableValueType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class NodeGroup2 {

    private EdgeList context;
    private Node node;
    private List<Variable> variables = new ArrayList<>();
    private List<Variable> readOnlyVariables;
    private VariableValueType valueType;

    public NodeGroup2(Node n) {

        this.node = n;
        this.context = new EdgeList(this);


        // Live unmodifiable view: later additions show through it, but callers cannot change the
        // list.
        this.readOnlyVariables = Collections.unmodifiableList(this.variables);

    }

    public final Node getNode() {
        return this.node;
    }

    public final void addVariable(Variable v) {
        this.variables.add(v);

        if (this.valueType != null) {
            if (v.getValueType() != this.valueType) {
                // The variable is removed again before throwing, so the group keeps only variables
                // of its first type.
                this.variables.remove(this.variables.size() - 1);
                throw new IllegalStateException();
            }        
        }
        else {
            this.valueType = v.getValueType();
        
        }
    }

    public final VariableValueType getValueType() {
        return this.valueType;
    }

    public final EdgeList getContext() {
        return this.context;
    }

    public final List<Variable> getVariables() {
        return this.readOnlyVariables;
    }

    @Override
    public final String toString() {
        return this.node.getName();
    }
    
}
