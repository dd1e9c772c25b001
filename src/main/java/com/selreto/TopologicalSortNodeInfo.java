/*
 * Immutable pair of a node with its shortest and longest non-temporal path length from a root, as
 * computed by TopologicalSort.sortWithDepth; roots have 0 for both.
 */
package com.selreto;

/**
 * Represents node information used by {@link TopologicalSort#sortWithDepth}.
 */
public final class TopologicalSortNodeInfo {
    private Node node;
    private int minDepth;
    private int maxDepth;

    /**
     * Package-private, so instances come only from code inside the package.
     */
    TopologicalSortNodeInfo(Node node, int minDepth, int maxDepth) {
        this.node = node;
        this.minDepth = minDepth;
        this.maxDepth = maxDepth;
    }

    /**
     * Gets the node.
     *
     * @return The node.
     */
    public final Node getNode() {
        return node;
    }

    /**
     * Gets the minimum depth of the node from a root.
     *
     * @return The minimum depth of the node from a root.
     */
    public final int getMinDepth() {
        return minDepth;
    }

    /**
     * Gets the maximum depth of the node from a root.
     *
     * @return The maximum depth of the node from a root.
     */
    public final int getMaxDepth() {
        return maxDepth;
    }

}
