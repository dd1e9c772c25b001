/*
 * Builds proxy objects for every variable and node of a network at construction time and keeps
 * lookups in both directions between variables and their proxies. The constructor runs three
 * passes in a fixed order. It creates the variable proxies first, then node proxies assembled from
 * those proxies in each node's variable order, then a back-link from every variable proxy to its
 * node's proxy, which needs both earlier maps. Variables or nodes added to the network later have
 * no proxy, so the map lookups return null for them.
 */
package com.selreto.inference;

import com.selreto.Network;
import com.selreto.Node;
import com.selreto.Variable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ProxyIndex
{
    private List<VariableProxy> proxies;
    private Map<Variable,VariableProxy> variableToProxy;
    private Map<VariableProxy,Variable> proxyToVariable;
    private Map<Node,NodeProxy> nodeToProxy;
    private Network network;
   
    public ProxyIndex(Network network)
    {
        proxies = new ArrayList<VariableProxy>();
        variableToProxy = new HashMap<Variable,VariableProxy>();
        proxyToVariable = new HashMap<VariableProxy,Variable>();
        nodeToProxy = new HashMap<Node,NodeProxy>();
        
        this.network = network;
        for(Variable v : this.network.getVariables())
        {
       
            VariableProxy vp = new VariableProxy(v);
                        
            proxies.add(vp);
            
            
            variableToProxy.put(v,vp);
            
            proxyToVariable.put(vp,v);
        }

                
        for(Node n : this.network.getNodes())
        {
            List<VariableProxy> vps = new ArrayList<VariableProxy>();
            
            for(Variable v : n.getVariables())
            {
                vps.add(variableToProxy.get(v));
            }
            
            NodeProxy ap = new NodeProxy(n,vps);
            
            nodeToProxy.put(n,ap);
        }

        
        for(VariableProxy vp: proxies)
        {
            Variable v = proxyToVariable.get(vp);
            
            NodeProxy ap = nodeToProxy.get(v.getNode());
            
            vp.Node = ap;
        }
    }
    
    /**
     * Resolves the name through the network's variable collection, then maps the variable found to
     * its proxy.
     */
    public final VariableProxy findVariableProxy(String name, boolean throwIfNotFound)
    {
        return variableToProxy.get(this.network.getVariables().get(name,throwIfNotFound));
    }
    
     public final VariableProxy getProxy(Variable v)
    {
        return variableToProxy.get(v);
    }
    
    public final NodeProxy findNodeProxy(String name, boolean throwIfNotFound)
    {
        return nodeToProxy.get(this.network.getNodes().get(name, throwIfNotFound));
    }
    
    public final Variable getVariable(VariableProxy vp)
    {
        return proxyToVariable.get(vp);
    }
}
