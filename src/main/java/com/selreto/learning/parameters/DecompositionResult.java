package com.selreto.learning.parameters;

import com.selreto.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Details the result of a noisy node decomposition.
 */
final class DecompositionResult
{

    private List<Node> addedNodes = new ArrayList<>();

    private Map<String, Node> nodesByName = new HashMap<>();

    private Node leakNode;


    DecompositionResult() { }

    /**
     * Adds a decomposition node keyed by name.
     *
     */
    final void addNamedNode(String key, Node node)
    {
        nodesByName.put(key, node);
    }

    /**
     * Adds a non named node.
     *
     */
    final void addNode(Node node)
    {
        addedNodes.add(node);
    }

    /**
     * Gets the {@link Node} that represents the leak.
     *
     */
    public final Node getLeakNode()
    {
        return leakNode;
    }

    final void setLeakNode(Node node)
    {
        leakNode = node;
    }

    /**
     * Gets a dictionary of nodes in the decomposition, keyed by name.
     */
    public final Map<String, Node> getNodesByName()
    {
        return nodesByName;
    }

}
