/*
 * Builds and indexes the expression proxies of a network: one VariableProxy per variable and one
 * NodeProxy per node, with each variable proxy pointing at the proxy of its node. Proxies are
 * snapshots taken when the factory is built; the same proxy object is returned for a variable
 * every time, so proxies can be used as keys (TableExpressionContext does).
 */
package com.selreto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ProxyFactory
{
    private Map<Variable,VariableProxy> variableToProxy;
    private Map<Node,NodeProxy> nodeToProxy;
    private Network network;

    ProxyFactory(Network network)
    {
        this.network = network;
        variableToProxy = new HashMap<Variable,VariableProxy>();
        nodeToProxy = new HashMap<Node,NodeProxy>();

        for(Variable v : this.network.getVariables())
        {
            variableToProxy.put(v, new VariableProxy(v));
        }

        for(Node n : this.network.getNodes())
        {
            List<VariableProxy> vps = new ArrayList<VariableProxy>();
            for(Variable v : n.getVariables())
            {
                vps.add(variableToProxy.get(v));
            }
            NodeProxy np = new NodeProxy(n, vps);
            nodeToProxy.put(n, np);
            // each variable proxy points at the proxy of its own node
            for(VariableProxy vp : vps)
            {
                vp.Node = np;
            }
        }
    }

    /**
     * Gets the proxy of a variable of the network.
     */
    final VariableProxy createProxy(Variable variable)
    {
        return variableProxy(variable);
    }

    /**
     * Gets the proxy of a variable of the network, or null if the variable is not in it.
     */
    final VariableProxy variableProxy(Variable variable)
    {
        return variableToProxy.get(variable);
    }

    /**
     * Gets the proxy of the variable with the given name.
     */
    final VariableProxy variable(String name, boolean throwIfNotFound)
    {
        Variable v = this.network.getVariables().get(name, throwIfNotFound);
        return v == null ? null : variableToProxy.get(v);
    }

    /**
     * Gets the proxy of the node with the given name.
     */
    final NodeProxy node(String name, boolean throwIfNotFound)
    {
        Node n = this.network.getNodes().get(name, throwIfNotFound);
        return n == null ? null : nodeToProxy.get(n);
    }
}
