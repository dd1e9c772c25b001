/*
 * Splits a variable list into groups by owning node. Groups keep the order in which their nodes
 * first appear, and variables keep list order within each group.
 */
package com.selreto.learning.structure;

import com.selreto.Node;
import com.selreto.Variable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class VariableGrouper {

    public NodeGroupList nodes;
    public List<Edge> links;

    public VariableGrouper(List<Variable> variables) {

        this.nodes = new NodeGroupList();
        this.links = new ArrayList<>();

        Map<Node, NodeGroup2> map;
        map = new HashMap<>(variables.size());

        Variable v;
        Node n;
        NodeGroup2 g;

        for (int i = 0; i < variables.size(); i++) {

            n = (v = variables.get(i)).getNode();
            if ((g = map.get(n)) == null) {
                g = new NodeGroup2(n);
                // One group is created per node; the local map finds it again for later variables
                // of that node. links starts empty and is not filled here.
                this.nodes.add(g);
                map.put(n, g);
            }
          
            // addVariable throws when one node's variables mix value types.
            g.addVariable(v);
        }        
       
    }
    
}
