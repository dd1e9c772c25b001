/*
 * The family of a node for scoring: the node with its own variables as heads and its parents'
 * variables as tails. Compared by identity, so each instance is its own map key.
 */
package com.selreto.learning.structure;

import com.selreto.HeadTail;
import com.selreto.Node;
import com.selreto.VariableContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class NodeContexts {

    private final Node node;
    private final List<VariableContext> contexts;

    public NodeContexts(Node node, List<VariableContext> contexts) {
        this.node = node;
        this.contexts = Collections.unmodifiableList(new ArrayList<VariableContext>(contexts));
    }

    public Node getNode() {
        return this.node;
    }

    /**
     * Gets the contexts as given: heads for the node, tails for its parents.
     */
    public List<VariableContext> getContexts() {
        return this.contexts;
    }

    /**
     * Gets the same variables all as heads, for estimating the joint distribution of the family.
     */
    public List<VariableContext> getHeadContexts() {
        List<VariableContext> heads = new ArrayList<VariableContext>(this.contexts.size());
        for (VariableContext vc : this.contexts) {
            heads.add(vc.isTail() ? new VariableContext(vc.getVariable(), vc.getTime(), HeadTail.HEAD) : vc);
        }
        return heads;
    }
}
