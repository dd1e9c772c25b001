/*
 * Snapshot of a node's name, description and variable proxies, exposed to expressions through the
 * marker annotations.
 */
package com.selreto;

import java.util.List;

@ExpressionTypePresent
final class NodeProxy
{
	@ExpressionMemberPresent
	public final String Name;
	@ExpressionMemberPresent
	public final String Description;
	@ExpressionMemberPresent
	public final NodeVariablesProxy Variables;

	NodeProxy(Node node, List<VariableProxy> variableProxy)
	{
		// Captured once here, so later changes to the node are not reflected.
		this.Name = node.getName();
		this.Description = node.getDescription();
		this.Variables = new NodeVariablesProxy(node, this, variableProxy);
	}
}
