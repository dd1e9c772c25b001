/*
 * The independence statements found so far, looked up by the unordered pair of variables (each at
 * its time) they separate.
 */
package com.selreto.learning.structure;

import com.selreto.Network;
import com.selreto.Variable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class IndependenceIndex {

    private final PairKeyedMap<List<IndependenceStatement>> statements;

    public IndependenceIndex(Network network) {
        this.statements = new PairKeyedMap<List<IndependenceStatement>>(network.getVariables().size());
    }

    /**
     * Records that X and Y of the statement are independent given its conditioning variables.
     */
    public void add(IndependenceStatement statement) {
        TimedVariable x = statement.getX();
        TimedVariable y = statement.getY();
        List<IndependenceStatement> list = this.statements.get(x.getVariable().getIndex(), x.getTime(), y.getVariable().getIndex(), y.getTime());
        if (list == null) {
            list = new ArrayList<IndependenceStatement>();
            this.statements.put(x.getVariable().getIndex(), x.getTime(), y.getVariable().getIndex(), y.getTime(), list);
        }
        list.add(statement);
    }

    /**
     * Gets the statements that separate a (at time at) and b (at time bt), in either order; empty
     * when none is known.
     */
    public List<IndependenceStatement> getStatements(Variable a, Integer at, Variable b, Integer bt) {
        List<IndependenceStatement> list = this.statements.get(a.getIndex(), at, b.getIndex(), bt);
        return list == null ? Collections.<IndependenceStatement>emptyList() : Collections.unmodifiableList(list);
    }

    /**
     * Whether no independence is known between a and b, so they may still be linked.
     */
    public boolean isCandidate(Variable a, Integer at, Variable b, Integer bt) {
        return getStatements(a, at, b, bt).size() == 0;
    }

    /**
     * Whether the two node groups are still adjacent: true when some pair of their variables has no
     * known independence, so no separating statement was found for it.
     */
    public boolean isCandidate(NodeGroup2 a, Integer at, NodeGroup2 b, Integer bt) {
        for (Variable va : a.getVariables()) {
            for (Variable vb : b.getVariables()) {
                if (isCandidate(va, at, vb, bt)) {
                    return true;
                }
            }
        }
        return false;
    }
}
