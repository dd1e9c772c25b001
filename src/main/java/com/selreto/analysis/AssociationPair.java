/*
 * Holds the X and Y groups of variable contexts whose association Association.calculate measures.
 * The Variable and Node constructors wrap each variable in a fresh VariableContext through
 * initContexts, while the list constructor takes contexts as given. Every route ends in setPairs,
 * which stores immutable copies.
 */
package com.selreto.analysis;

import com.selreto.Node;
import com.selreto.Variable;
import com.selreto.VariableContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents a pair of component lists of VariableContext used for Association.calculate.
 */
public final class AssociationPair {
    private List<VariableContext> xVariables;
    private List<VariableContext> yVariables;

    public AssociationPair(Variable x, Variable y) {
        initContexts(Collections.singletonList(x), Collections.singletonList(y));
    }

    /**
     * Every variable of each node joins its group, so a node with several variables is measured as
     * a whole.
     */
    public AssociationPair(Node x, Node y) {
        initContexts(x.getVariables(), y.getVariables());
    }

    public AssociationPair(List<VariableContext> x, List<VariableContext> y) {
        setPairs(x, y);
    }

    private void initContexts(List<Variable> xVariables, List<Variable> yVariables) {
        List xContexts = new ArrayList<>();
        for (Variable variable : xVariables) {
            xContexts.add(new VariableContext(variable));
        }
        List yContexts = new ArrayList<>();
        for (Variable variable : yVariables) {
            yContexts.add(new VariableContext(variable));
        }
        setPairs(xContexts, yContexts);
    }

    /**
     * Copying before wrapping means later changes to the caller's lists don't affect the pair;
     * empty lists pass here and are only rejected by Association.calculate.
     */
    private void setPairs(List<VariableContext> x, List<VariableContext> y) {
        if (x == null) {
            throw new NullPointerException("x");
        }
        if (y == null) {
            throw new NullPointerException("y");
        }
        xVariables = Collections.unmodifiableList(new ArrayList<>(x));
        yVariables = Collections.unmodifiableList(new ArrayList<>(y));
    }

    /**
     * The X component list.
     */
    public final List<VariableContext> getX() {
        return xVariables;
    }

    /**
     * The Y component list.
     */
    public final List<VariableContext> getY() {
        return yVariables;
    }
}
