/*
 * Copies a node's name and description once, at construction, and wraps its variables in a
 * NodeVariablesProxy built from the supplied proxy list, passing itself as the parent.
 */
package com.selreto.inference;

import com.selreto.Node;

import java.util.List;

@ExpressionTypePresent
final class NodeProxy
{

    NodeProxy(Node node, List<VariableProxy> vars)
    {

        Name = node.getName();
        Description = node.getDescription();
        Variables = new NodeVariablesProxy(node, this, vars);
    }

    @ExpressionMemberPresent
    public final NodeVariablesProxy Variables;

    @ExpressionMemberPresent
    public final String Name;

    @ExpressionMemberPresent
    public final String Description;

}
