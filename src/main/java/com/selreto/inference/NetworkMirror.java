/*
 * Copies the network once and pairs each original node and variable with the one at the same index
 * in the copy, storing both directions in a single map so either side finds its partner.
 */
package com.selreto.inference;

import com.selreto.Network;
import com.selreto.Node;
import com.selreto.Variable;

import java.util.HashMap;
import java.util.Map;

/**
 * <summary>
 * Holds a copy of a network, with two-way mappings between the original and copied nodes and variables.
 * </summary>
 */
final class NetworkMirror
{
    public NetworkMirror(Network network)
    {
        copy = network.copy();
        nodeMap = new HashMap<Node, Node>();
        variableMap = new HashMap<Variable, Variable>();

        // Pairing is by position, so the copy must list nodes, and each node's variables, in the
        // original order.
        for (int i = 0; i < network.getNodes().size(); i++)
        {
            Node node = network.getNodes().get(i);
            Node clonedNode = copy.getNodes().get(i);
            nodeMap.put(node, clonedNode);
            // For example, with three nodes nodeMap holds six entries: get(original) yields the
            // clone and get(clone) yields the original.
            nodeMap.put(clonedNode, node);

            for (int j = 0; j < node.getVariables().size(); j++)
            {
                Variable variable = node.getVariables().get(j);
                Variable clonedVariable = clonedNode.getVariables().get(j);
                variableMap.put(variable, clonedVariable);
                variableMap.put(clonedVariable, variable);
            }
        }
    }

    private Network copy;

    public final Network getNetwork()
    {
        return copy;
    }

    private Map<Node, Node> nodeMap;

    public final Map<Node, Node> getNodeMap()
    {
        return nodeMap;
    }

    private Map<Variable, Variable> variableMap;

    public final Map<Variable, Variable> getVariableMap()
    {
        return variableMap;
    }
}
