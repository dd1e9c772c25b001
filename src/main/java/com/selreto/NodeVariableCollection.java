/*
 * Keeps a node's variables in order with a name index, and enforces the rules about which
 * variables may share a node and how they may link. Every insertion, including the constructor's
 * initial items, goes through add(int, Variable). add validates everything first and then
 * registers the variable in this list, on the variable itself, in the name index and in the
 * network's variable collection, then resets the node's distributions. remove(int) undoes those
 * steps. Name changes are kept in step through reindexVariable.
 */
package com.selreto;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** 
 * Collection type used with a node to access the node's variables in index order or by name.
 */
public final class NodeVariableCollection extends AbstractList<Variable>
{
	/**
	 * Name lookup kept in step with variables by add, remove and reindexVariable.
	 */
	private NamedRegistry<Variable> nameIndex = new NamedRegistry<Variable>();
	private Node node;
	private List<Variable> variables;

	NodeVariableCollection(Node node, List<Variable> items)
	{
		this.node = node;
		// Initial items are added one at a time through add, so they get the same validation and
		// registration; null means start empty.
		if (items != null)
		{
			this.variables = new ArrayList<Variable>(items.size());
			items.size();
			for (int i = 0; i < items.size(); i++)
			{
				this.add(items.get(i));
			}
		}
		else
		{
			this.variables = new ArrayList<Variable>();
		}
	}

	/**
	 * @property
	 * The node that owns this collection.
	 */
	public final Node getNode()
	{
		return this.node;
	}

	@Override
	public final int size()
	{
		return this.variables.size();
	}

	@Override
	public final int indexOf(Object obj)
	{
		// Compares by identity; a variable owned by another node returns -1 without scanning.
		Variable variable = obj instanceof Variable ? (Variable)obj : null;
		if (variable == null)
		{
			return -1;
		}
		if (variable.getNode() != this.node)
		{
			return -1;
		}
		int variableCount = this.variables.size();
		for (int i = 0; i < variableCount; i++)
		{
			if (this.variables.get(i) == variable)
			{
				return i;
			}
		}
		return -1;
	}

	@Override
	public final boolean contains(Object obj)
	{
		Variable variable = obj instanceof Variable ? (Variable)obj : null;
		if (variable == null)
		{
			return false;
		}
		// Decided by the owner node alone, without scanning; add sets the owner and remove clears
		// it, which keeps this answer consistent with the list.
		return variable.getNode() == this.node;
	}

	@Override
	public final void add(int index, Variable item)
	{
		if (item == null)
		{
			throw new IllegalArgumentException("variables cannot be null");
		}
		if (item.getNode() != null)
		{
			throw new IllegalArgumentException("variable already belongs to a node");
		}
		// Function variables are only allowed on contemporal nodes.
		if (item.getKind() == VariableKind.FUNCTION && this.node.getTemporalType() != TemporalType.CONTEMPORAL)
		{
			throw new UnsupportedOperationException("Temporal/initial/terminal nodes do not support function variables.");
		}
		NodeDistributionOptions.checkNoisyVariable(this.node.getDistributionOptions().getNoisyType(), item);
		boolean haveUtilityVariable = false;
		boolean haveFunctionVariable = false;
		// A utility or function variable must be alone in its node. If the single existing
		// variable is utility or function, any addition fails. If a utility or function variable
		// is being added to a non-empty node, it fails too. Adding a discrete variable to a node
		// holding one utility variable throws.
		if (this.variables.size() == 1)
		{
			if (this.variables.get(0).getKind() == VariableKind.UTILITY)
			{
				haveUtilityVariable = true;
			}
			else if (this.variables.get(0).getKind() == VariableKind.FUNCTION)
			{
				haveFunctionVariable = true;
			}
		}
		if (item.getKind() == VariableKind.UTILITY)
		{
			if (this.variables.size() > 0)
			{
				haveUtilityVariable = true;
			}
		}
		else if (item.getKind() == VariableKind.FUNCTION)
		{
			if (this.variables.size() > 0)
			{
				haveFunctionVariable = true;
			}
		}
		if (haveUtilityVariable)
		{
			throw new UnsupportedOperationException("Multiple variables in a node containing a utility variable is not supported.");
		}
		if (haveFunctionVariable)
		{
			throw new UnsupportedOperationException("Multiple variables in a node containing a function variable is not supported.");
		}
		// The name must be free within this node and, when the node is in a network, across the
		// whole network.
		this.nameIndex.checkNameAvailable(item.getName(), false);
		if (this.node.getNetwork() != null)
		{
			this.node.getNetwork().getVariables().checkNameAvailable(item.getName());
		}
		// Every variable must share the first variable's value type, so a node is wholly
		// continuous or wholly discrete.
		if (this.variables.size() > 0)
		{
			if (item.getValueType() != this.variables.get(0).getValueType())
			{
				throw new UnsupportedOperationException("Nodes with mixed continuous and discrete variables not supported.");
			}
		}
		// Utility variables may not sit below any node holding a continuous variable.
		if (item.getKind() == VariableKind.UTILITY)
		{
			// check parents
			for (Iterator iter = this.node.getLinksIn().iterator(); iter.hasNext();)
			{
				Link link = (Link) iter.next();
				Node from = link.getFrom();
				for (Iterator iter2 = from.getVariables().iterator(); iter2.hasNext();)
				{
					Variable variable = (Variable) iter2.next();
					if (variable.getValueType() == VariableValueType.CONTINUOUS)
					{
						throw new IllegalArgumentException("Utility variables cannot have continuous parents.");
					}
				}
			}
		}
		// Every variable in every child node must itself be a function variable.
		if (item.getKind() == VariableKind.FUNCTION)
		{
			// check children
			for (Iterator iter = this.node.getLinksOut().iterator(); iter.hasNext();)
			{
				Link link = (Link) iter.next();
				Node to = link.getTo();
				for (Iterator iter2 = to.getVariables().iterator(); iter2.hasNext();)
				{
					Variable variable = (Variable) iter2.next();
					if (variable.getKind() != VariableKind.FUNCTION)
					{
						throw new IllegalArgumentException("Function nodes cannot have non-function children.");
					}
				}
			}
		}
		// The continuous-to-discrete rule is checked from both ends: a continuous item looks at
		// its children, and a discrete item looks at its parents.
		if (item.getValueType() == VariableValueType.CONTINUOUS)
		{
			// check children
			for (Iterator iter = this.node.getLinksOut().iterator(); iter.hasNext();)
			{
				Link link = (Link) iter.next();
				Node to = link.getTo();
				for (Iterator iter2 = to.getVariables().iterator(); iter2.hasNext();)
				{
					Variable variable = (Variable) iter2.next();
					if (variable.getValueType() == VariableValueType.DISCRETE)
					{
						throw new IllegalArgumentException("Nodes containing any continuous variables cannot have child nodes containing any discrete variables.  Instead, the link can be reversed (if appropriate), or a latent discrete parent added and linked to instead, or the continuous variable can be discretized.");
					}
				}
			}
		}
		else if (item.getValueType() == VariableValueType.DISCRETE)
		{
			// check parents
			for (Iterator iter = this.node.getLinksIn().iterator(); iter.hasNext();)
			{
				Link link = (Link) iter.next();
				Node from = link.getFrom();
				for (Iterator iter2 = from.getVariables().iterator(); iter2.hasNext();)
				{
					Variable variable = (Variable) iter2.next();
					if (variable.getValueType() == VariableValueType.CONTINUOUS)
					{
						throw new IllegalArgumentException("Nodes containing any continuous variables cannot have child nodes containing any discrete variables.  Instead, the link can be reversed (if appropriate), or a latent discrete parent added and linked to instead, or the continuous variable can be discretized.");
					}
				}
			}
		}
		// Every check above runs before this point, so a failed add leaves the list, the variable,
		// the name index and the network unchanged.
		this.variables.add(index, item);
		item.setNode(this.node);
		// index the variable by name
		this.nameIndex.add(item.getName(), item, false);
		if (this.node.getNetwork() != null)
		{
			// The network is told which variable precedes the new one: null at index 0, otherwise
			// the variable now at index-1. Inserting at 2 passes the variable at position 1.
			this.node.getNetwork().getVariables().insertVariable(item, this.node, index == 0 ? null : this.node.getVariables().get(index - 1));
		}
		// Any change to the variable set invalidates the node's distributions.
		this.node.resetDistributions(false);
	}

	@Override
	public final void clear()
	{
		// Removes from the end so pending indices stay valid; each removal runs the full undo in
		// remove(int).
		for (int i = this.variables.size() - 1; i >= 0; i--)
		{
			this.remove(i);
		}
	}

	/**
	 * Remove the variable from this collection if it exists, and return whether the remove succeeded. This may affect distributions of child nodes. 
	 * @param variable The variable to remove.
	 */
	public final boolean remove(Variable variable)
	{
		// Null returns false, but a variable not in this node throws IllegalArgumentException
		// instead of returning false.
		if (variable == null)
		{
			return false;
		}
		int index = this.indexOf(variable);
		if (index >= 0)
		{
			this.remove(index);
			return true;
		}
		else
		{
			throw new IllegalArgumentException("index");
		}
	}


	@Override
	public final Variable remove(int index)
	{
		// Undoes add's registration: list, owner, network, then name index, and finally resets
		// distributions.
		Variable variable = this.variables.get(index);
		this.variables.remove(index);
		variable.setNode(null);
		if (this.node.getNetwork() != null)
		{
			this.node.getNetwork().getVariables().removeVariable(variable);
		}
		// remove the variable from the name index
		this.nameIndex.remove(variable.getName());
		this.node.resetDistributions(false);
		return variable;
	}
	//region allow update of names

	final void checkNameAvailable(String name)
	{
		// Uses the same name-availability check as add, with the same false flag.
		this.nameIndex.checkNameAvailable(name, false);
	}
	/**
	 * Moves the variable's name-index entry from oldName to newName, so get(String) follows a
	 * rename.
	 */
	final void reindexVariable(Variable variable, String oldName, String newName)
	{
		this.nameIndex.rename(variable, oldName, newName);
	}

	//endregion allow update of names
	//region IList<Variable>

	@Override
	public final Variable get(int index)
	{
		return this.variables.get(index);
	}
	@Override
	public final Variable set(int index, Variable value)
	{
		throw new UnsupportedOperationException();
	}

	public final Variable get(String name)
	{
		// Returns null when no variable has that name.
		return this.nameIndex.get(name);
	}
	public final Variable get(String name, boolean throwIfNotFound)
	{
		// With throwIfNotFound, a missing name raises IllegalArgumentException naming both the
		// variable and this node; otherwise null is returned.
		Variable result = this.nameIndex.get(name);
		if (throwIfNotFound && result == null)
		{
			throw new IllegalArgumentException(String.format("Variable [%1$s] not found in node [%2$s].", name, this.node.getName()));
		}
		return result;
	}
	//endregion IList<Variable>
}
