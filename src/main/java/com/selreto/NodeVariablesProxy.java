/*
 * Exposes a node's variable proxies to expressions by position, by name, or as the first or last
 * entry. The proxy list and Count are fixed when it is built.
 */
package com.selreto;

import java.util.ArrayList;
import java.util.List;

@ExpressionTypePresent
final class NodeVariablesProxy
{
	@ExpressionMemberPresent
	public final int Count;
	private List<VariableProxy> proxies = new ArrayList<VariableProxy>();
	private Node node;
	NodeVariablesProxy(Node node, NodeProxy nodeProxy, List<VariableProxy> variableProxy)
	{
		this.node = node;
		// Takes the first n entries of variableProxy, where n is the node's variable count; the
		// list needs at least n entries, and entry i must belong to the node's variable i.
		for (int i = 0; i < node.getVariables().size(); i++)
		{
			this.proxies.add(variableProxy.get(i));
		}
		Count = node.getVariables().size();
	}

	@ExpressionMemberPresent
	public final VariableProxy Get(int ix)
	{
		return this.proxies.get(ix);
	}
	@ExpressionMemberPresent
	public final VariableProxy Get(String name, boolean throwIfNotFound)
	{
		// Name lookup goes through the node's live collection, and the variable's index then
		// selects the matching proxy.
		Variable variable = this.node.getVariables().get(name, throwIfNotFound);
		if (variable == null)
		{
			return null;
		}
		return this.proxies.get(variable.getIndex());
	}
	@ExpressionMemberPresent
	public final VariableProxy First()
	{
		// Throws IndexOutOfBoundsException when the node has no variables; Last does the same.
		return this.proxies.get(0);
	}
	@ExpressionMemberPresent
	public final VariableProxy Last()
	{
		return this.proxies.get(this.proxies.size() - 1);
	}
}
