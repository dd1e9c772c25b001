/*
 * Orders a network's nodes so that each node comes after all of its non-temporal parents, using
 * in-degree counting (Kahn's method). It counts each node's incoming links of temporal order 0,
 * queues the nodes with none, and, as each node is dequeued and emitted, decrements its children's
 * counts, queueing any child whose count reaches zero. Links with a nonzero temporal order are
 * ignored both when counting and when decrementing. sortWithDepth follows the same path and also
 * carries each node's shortest and longest distance from a root. Both throw IllegalStateException
 * if not every node is emitted.
 */
package com.selreto;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Provides a method to perform a topological sort.
 */
public final class TopologicalSort {

    /**
     * Only static methods are offered, so no instances are created.
     */
    private TopologicalSort() {
    }

    /**
     * Creates a topological sort of the network nodes. This is not unique.
     * This ignores temporal links within the same time slice or temporal links in dynamic networks.
     *
     * @param network The network.
     * @return The topologically sorted nodes.
     */
    public static Node[] sort(Network network) {
        if (network == null) {
            throw new NullPointerException("network");
        }

        NetworkNodeCollection nodes = network.getNodes();
        int nodeCount = nodes.size();
        Node[] sortedNodes = new Node[nodeCount];

        // Counts are stored by position i in the node collection but decremented through
        // childNode.getIndex(), so a node's index must equal its position.
        int[] inDegrees = new int[nodeCount];
        Queue<Node> q = new LinkedList<Node>();

        for (int i = 0; i < nodeCount; i++) {
            Node node = nodes.get(i);
            NodeLinkCollection linksIn = node.getLinksIn();
            int count = 0;
            for (int j = 0, jj = linksIn.size(); j < jj; j++) {
                Link l = linksIn.get(j);
                if (l.getTemporalOrder() == 0) {  // ignore temporal links
                    count++;
                }
            }
            inDegrees[i] = count;
            // Nodes with no non-temporal parents are the roots and start the queue.
            if (inDegrees[i] == 0) {
                q.add(node);
            }
        }

        int index = 0;
        // The FIFO queue emits nodes in the order they become ready; any other ready order would
        // also be valid, which is why the result is not unique.
        while (q.size() != 0) {
            Node node = q.remove();
            // No node can be queued twice, since a count reaches zero only once, so this is only a
            // guard against inconsistent link data.
            if (index >= nodeCount) {
                throw new IllegalStateException("Topological sort failed.");
            }
            sortedNodes[index++] = node;
            NodeLinkCollection linksOut = node.getLinksOut();
            for (int j = 0, jj = linksOut.size(); j < jj; j++) {
                Link link = linksOut.get(j);

                if (link.getTemporalOrder() == 0) {  // ignore temporal links
                    Node childNode = link.getTo();
                    int childNodeIndex = childNode.getIndex();
                    // A child with several parents is queued only after its last non-temporal
                    // parent has been emitted.
                    inDegrees[childNodeIndex]--;
                    if (inDegrees[childNodeIndex] == 0) {
                        q.add(childNode);
                    }
                }
            }
        }

        // Nodes on a cycle of non-temporal links never reach zero, so fewer than nodeCount nodes
        // are emitted and the sort fails.
        if (index != nodeCount) {
            throw new IllegalStateException("Topological sort failed.");
        }

        return sortedNodes;
    }

    /**
     * Creates a topological sort of the network nodes. This is not unique.
     * This ignores temporal links within the same time slice or temporal links in dynamic networks.
     * This also calculates the minimum and maximum depth of each node.
     *
     * @param network The network.
     * @return The topologically sorted nodes.
     */
    public static TopologicalSortNodeInfo[] sortWithDepth(Network network) {
        if (network == null) {
            throw new NullPointerException("network");
        }

        NetworkNodeCollection nodes = network.getNodes();
        int nodeCount = nodes.size();
        TopologicalSortNodeInfo[] sortedNodes = new TopologicalSortNodeInfo[nodeCount];

        int[] inDegrees = new int[nodeCount];
        Queue<TopologicalSortNodeInfo> q = new LinkedList<TopologicalSortNodeInfo>();

        // Boxed so that null marks a node no parent has reached yet; the first parent sets the
        // depth, and later parents compare against it.
        Integer[] minDepth = new Integer[nodeCount];
        Integer[] maxDepth = new Integer[nodeCount];

        for (int i = 0; i < nodeCount; i++) {
            Node node = nodes.get(i);
            NodeLinkCollection linksIn = node.getLinksIn();
            int count = 0;
            for (int j = 0, jj = linksIn.size(); j < jj; j++) {
                Link l = linksIn.get(j);
                if (l.getTemporalOrder() == 0) { // ignore temporal links
                    count++;
                }
            }
            inDegrees[i] = count;
            if (inDegrees[i] == 0) {
                q.add(new TopologicalSortNodeInfo(node, 0, 0));
                // Roots have depth 0 for both the shortest and the longest path.
                minDepth[node.getIndex()] = 0;
                maxDepth[node.getIndex()] = 0;
            }
        }

        int index = 0;
        while (q.size() != 0) {
            TopologicalSortNodeInfo info = q.remove();
            Node node = info.getNode();
            if (index >= nodeCount) {
                throw new IllegalStateException("Topological sort failed.");
            }
            sortedNodes[index++] = info;
            NodeLinkCollection linksOut = node.getLinksOut();
            for (int j = 0, jj = linksOut.size(); j < jj; j++) {
                Link link = linksOut.get(j);

                if (link.getTemporalOrder() == 0) { // ignore temporal links
                    Node childNode = link.getTo();
                    int childNodeIndex = childNode.getIndex();
                    // Shortest path: if D has parents A (min 0) and B (min 1), D's min becomes
                    // min(0+1, 1+1) = 1.
                    if (minDepth[childNodeIndex] == null) {
                        minDepth[childNodeIndex] = info.getMinDepth() + 1;
                    } else {
                        minDepth[childNodeIndex] = Math.min(minDepth[childNodeIndex], info.getMinDepth() + 1);
                    }
                    // Longest path: with the same parents, D's max becomes max(0+1, 1+1) = 2.
                    if (maxDepth[childNodeIndex] == null) {
                        maxDepth[childNodeIndex] = info.getMaxDepth() + 1;
                    } else {
                        maxDepth[childNodeIndex] = Math.max(maxDepth[childNodeIndex], info.getMaxDepth() + 1);
                    }

                    inDegrees[childNodeIndex]--;
                    if (inDegrees[childNodeIndex] == 0) {
                        // A child is queued only when all its parents have been processed, so its
                        // depths are final when the info is created.
                        q.add(new TopologicalSortNodeInfo(childNode, minDepth[childNodeIndex], maxDepth[childNodeIndex]));
                    }
                }
            }
        }

        if (index != nodeCount) {
            throw new IllegalStateException("Topological sort failed.");
        }

        return sortedNodes;
    }
}
