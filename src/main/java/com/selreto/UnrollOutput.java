/*
 * Result of unrolling a dynamic network into a network with one copy of nodes per time slice, with
 * lookups in both directions. getDbnNode turns an unrolled node into its dynamic-network node and
 * time using toDbnMap and unrolledTime. getUnrolledNode takes a base index from toUnrolledMap and
 * adds the time, so the per-time copies of a node must sit at consecutive positions in the
 * unrolled node collection. The variable lookups go through the node lookups and match variables
 * by their position within the node.
 */
package com.selreto;

import java.util.Map;

/**
 * Represents the result of an unroll operation on a dynamic network.
 */
public final class UnrollOutput {

    /**
     * A structure representing a variable with a corresponding time.
     */
    public static final class VariableTime {
        private Variable variable;
        private Integer time;

        /**
         * Leaves both fields null.
         */
        VariableTime() {
        }

        VariableTime(Variable variable, Integer time) {
            this.variable = variable;
            this.time = time;
        }

        /**
         * Gets the variable.
         */
        public final Variable getVariable() {
            return variable;
        }

        /**
         * Gets the time.
         */
        public final Integer getTime() {
            return time;
        }
    }

    /**
     * A structure representing a node with a corresponding time.
     */
    public static final class NodeTime {
        private Node node;
        private Integer time;

        NodeTime() {
        }

        /**
         * Gets the node.
         */
        public final Node getNode() {
            return node;
        }

        final void setNode(Node node) {
            this.node = node;
        }

        /**
         * Gets the time.
         */
        public final Integer getTime() {
            return time;
        }

        final void setTime(Integer time) {
            this.time = time;
        }
    }

    private Network dbn;
    private Network unrolled;
    /**
     * Position in unrolled.getNodes() of a dynamic-network node's first copy; the copy for time t
     * is at that position plus t.
     */
    private Map<Node, Integer> toUnrolledMap;
    /**
     * Maps each unrolled node back to the dynamic-network node it came from.
     */
    private Map<Node, Node> toDbnMap;
    /**
     * Time of each unrolled node; a node missing from this map gets a null time from getDbnNode.
     */
    private Map<Node, Integer> unrolledTime;
    private int sliceCount;

    /**
     * The dynamic network that was unrolled.
     */
    public final Network getDbn() {
        return dbn;
    }

    /**
     * The unrolled network.
     */
    public final Network getUnrolled() {
        return unrolled;
    }

    /**
     * The number of time slices unrolled.
     */
    public final int getSliceCount() {
        return sliceCount;
    }

    /**
     * The maps are stored as given, and every lookup method reads them directly.
     */
    UnrollOutput(Network dbn, Network unrolled, Map<Node, Integer> toUnrolledMap, Map<Node, Node> toDbnMap, Map<Node, Integer> unrolledTime, int sliceCount) {
        this.dbn = dbn;
        this.unrolled = unrolled;
        this.toUnrolledMap = toUnrolledMap;
        this.toDbnMap = toDbnMap;
        this.unrolledTime = unrolledTime;
        this.sliceCount = sliceCount;
    }

    /**
     * Gets the {@link VariableTime} corresponding to the unrolled variable specified.
     *
     * @param unrolledVariable The variable from the unrolled network.
     * @return The corresponding variable and time from the dynamic network.
     */
    public final VariableTime getDbnVariable(Variable unrolledVariable) {
        if (unrolledVariable == null) {
            throw new NullPointerException("unrolledVariable");
        }
        if (unrolledVariable.getNode() == null) {
            throw new IllegalArgumentException("variable does not belong to a node");
        }

        NodeTime nt = getDbnNode(unrolledVariable.getNode());

        // The variable's position within its unrolled node selects the same position in the
        // dynamic-network node; the second variable (index 1) maps to that node's second variable.
        int index = unrolledVariable.getNode().getVariables().indexOf(unrolledVariable);
        Variable v = nt.getNode().getVariables().get(index);
        return new VariableTime(v, nt.getTime());
    }

    /**
     * Gets the {@link NodeTime} corresponding to the unrolled node specified.
     *
     * @param unrolledNode The node from the unrolled network.
     * @return The corresponding nodeTime from the dynamic network.
     */
    public final NodeTime getDbnNode(Node unrolledNode) {
        if (unrolledNode == null) {
            throw new NullPointerException("unrolledNode");
        }
        // Compares network references, so only nodes of this exact unrolled network are accepted.
        if (unrolledNode.getNetwork() != unrolled) {
            throw new IllegalStateException("Node does not belong to the unrolled network.");
        }
        NodeTime nt = new NodeTime();
        // A node missing from the maps leaves null in the returned NodeTime.
        nt.setNode(toDbnMap.get(unrolledNode));
        nt.setTime(unrolledTime.get(unrolledNode));
        return nt;
    }

    /**
     * Gets the unrolled node corresponding to the node specified from the dynamic network.
     *
     * @param dbnNode The node from the dynamic network.
     * @param time    The time index.
     * @return The corresponding unrolled node.
     */
    public final Node getUnrolledNode(Node dbnNode, Integer time) {
        if (dbnNode == null) {
            throw new NullPointerException("dbnNode");
        }
        if (dbnNode.getNetwork() != dbn) {
            throw new IllegalStateException("Node does not belong to the dynamic network.");
        }
        // A non-null time must lie in [0, sliceCount); a null time skips the check and returns the
        // first copy.
        if (time != null) {
            if (time < 0) {
                throw new IllegalArgumentException("Time cannot be negative");
            }
            if (time >= sliceCount) {
                throw new IllegalArgumentException("Time must be greater than or equal to zero and less than the slice count.");
            }
        }

        // Unboxing throws NullPointerException for a node missing from toUnrolledMap; with base 10
        // and time 3 the result is the node at position 13.
        int index = toUnrolledMap.get(dbnNode);
        if (time != null) {
            index += time;
        }
        return unrolled.getNodes().get(index);
    }

    /**
     * Gets the unrolled variable corresponding to the variable specified from the dynamic network.
     *
     * @param dbnVariable The variable from the dynamic network.
     * @param time        The required time index.
     * @return The corresponding unrolled variable.
     */
    public final Variable getUnrolledVariable(Variable dbnVariable, Integer time) {
        if (dbnVariable == null) {
            throw new NullPointerException("dbnVariable");
        }
        if (dbnVariable.getNode() == null) {
            throw new IllegalArgumentException("variable does not belong to a node");
        }

        Node unrolledNode = getUnrolledNode(dbnVariable.getNode(), time);
        // The variable's position within its node selects the same position in the unrolled node,
        // so the unrolled copy must keep the same variable order.
        return unrolledNode.getVariables().get(dbnVariable.getNode().getVariables().indexOf(dbnVariable));
    }

}
