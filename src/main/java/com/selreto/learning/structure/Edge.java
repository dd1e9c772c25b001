/*
 * Candidate link between two node groups found by the PC search. The end points stay fixed as
 * given (from, to); the orientation is held apart in direction, so X_TO_Y means from -> to and
 * Y_TO_X means to -> from. order is the temporal order of the link, or null for a contemporal one.
 */
package com.selreto.learning.structure;

final class Edge {

    public NodeGroup2 from;
    public NodeGroup2 to;
    public Integer order;
    public EdgeDirection direction = EdgeDirection.UNDIRECTED;

    public Edge(NodeGroup2 from, NodeGroup2 to, Integer order) {
        this.from = from;
        this.to = to;
        this.order = order;
    }

    /**
     * Gets the end point other than the one given; for an edge from a group to itself that is the
     * same group.
     */
    public NodeGroup2 other(NodeGroup2 group) {
        return group == this.from ? this.to : this.from;
    }

    @Override
    public String toString() {
        return this.from + (this.direction == EdgeDirection.X_TO_Y ? " -> " : this.direction == EdgeDirection.Y_TO_X ? " <- " : " - ") + this.to
            + (this.order != null ? " [" + this.order + "]" : "");
    }
}
