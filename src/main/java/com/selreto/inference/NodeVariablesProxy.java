/*
 * Gives indexed, by-name, first and last access to a node's variables through a list of
 * VariableProxy objects filled once in the constructor. Count is fixed at that point too, while
 * the by-name lookup consults the node's variables on every call.
 */
package com.selreto.inference;

import com.selreto.Node;
import com.selreto.Variable;

import java.util.ArrayList;
import java.util.List;

@ExpressionTypePresent
final class NodeVariablesProxy
{

    NodeVariablesProxy(Node node, NodeProxy parent, List<VariableProxy> vars)
    {
        this.node = node;

        {
            // Takes the first N entries of vars, where N is the node's variable count. vars must
            // therefore be ordered like node.getVariables() and hold at least N entries, or
            // List.get throws IndexOutOfBoundsException.
            int i = 0;
            while (i < node.getVariables().size())
            {
                this.variables.add(vars.get(i));
                i++;
            }
        }
        this.Count = node.getVariables().size();
    }

    private Node node;
    private List<VariableProxy> variables = new ArrayList<VariableProxy>();

    @ExpressionMemberPresent
    public final VariableProxy Get(int ix)
    {

        return this.variables.get(ix);
    }

    @ExpressionMemberPresent
    public final VariableProxy Get(String name, boolean throwIfNotFound)
    {

        // The variable's index selects the proxy, which relies on getIndex matching the position
        // that variable held when the list was filled.
        Variable v = node.getVariables().get(name, throwIfNotFound);

        if (v == null)
        {
            return null;
        }

        return this.variables.get(v.getIndex());
    }

    @ExpressionMemberPresent
    public final VariableProxy First()
    {

        return this.variables.get(0);
    }

    @ExpressionMemberPresent
    public final VariableProxy Last()
    {

        // On a node with no variables this reads index -1 and First reads index 0, so both throw
        // IndexOutOfBoundsException.
        return this.variables.get(this.variables.size() - 1);
    }

    @ExpressionMemberPresent
    public final int Count;
}
