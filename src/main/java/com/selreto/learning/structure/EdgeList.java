/*
 * The edges that touch one node group, in the order they were added.
 */
package com.selreto.learning.structure;

import java.util.ArrayList;

final class EdgeList extends ArrayList<Edge> {

    private final NodeGroup2 owner;

    public EdgeList(NodeGroup2 owner) {
        this.owner = owner;
    }

    /**
     * Gets the first edge between the owner and the given group, or null when there is none.
     */
    public Edge findEdge(NodeGroup2 group) {
        for (Edge edge : this) {
            if (edge.other(this.owner) == group) {
                return edge;
            }
        }
        return null;
    }

    /**
     * Whether an edge joins the owner and the given group.
     */
    public boolean isLinkedTo(NodeGroup2 group) {
        return findEdge(group) != null;
    }
}
