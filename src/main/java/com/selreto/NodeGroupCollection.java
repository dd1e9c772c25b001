/*
 * Lists, by name, the groups one node belongs to. When the node is in a network, additions must
 * name groups that the network's group collection knows. Renames flow in from NodeGroup.setName
 * through renameGroup, and removals and clear go through remove(int). Positional replacement is
 * not supported.
 */
package com.selreto;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** 
 * Collection object associated with a node that indicates the groups this node belongs to.
 */
public final class NodeGroupCollection extends AbstractList<String>
{
	private Node node;
	/**
	 * Holds group names, not group objects, with no duplicates.
	 */
	private List<String> groups;

	NodeGroupCollection(Node node, List<String> groups)
	{
		this.node = node;
		this.groups = groups == null ? new ArrayList<String>() : new ArrayList<String>(groups);
	}
	/**
	 * @property
	 * The node that owns this collection.
	 */
	public final Node getNode()
	{
		return this.node;
	}

	//region List<String>
	@Override
	public final int size()
	{
		return this.groups.size();
	}

	@Override
	public final int indexOf(Object obj)
	{
		// Non-String and null arguments give -1; matching uses String.equals, so it is exact and
		// case-sensitive.
		String value = obj instanceof String ? (String)obj : null;
		if (value == null)
		{
			return -1;
		}
		int groupCount = this.groups.size();
		for(int i = 0; i < groupCount; i++)
		{
			if (this.groups.get(i) == null ? value == null : this.groups.get(i).equals(value))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Replaces every entry equal to oldName. NodeGroup.setName calls it for each node in the
	 * network, so memberships follow a renamed group.
	 */
	final void renameGroup(String oldName, String newName)
	{
		for(int i = 0; i < this.groups.size(); i++)
		{
			if (this.groups.get(i) == null ? oldName == null : this.groups.get(i).equals(oldName))
			{
				this.groups.set(i,newName);
			}
		}
	}

	@Override
	public final boolean contains(Object obj)
	{
		String value = obj instanceof String ? (String)obj : null;
		if (value == null)
		{
			return false;
		}
		return this.indexOf(value) >= 0;
	}

	@Override
	public final void add(int index, String item)
	{
		if (item == null)
		{
			throw new IllegalArgumentException("group cannot be null");
		}
		// Checks run before the insert, so a rejected name leaves the list unchanged; with no
		// network on the node, any non-null, non-duplicate name is accepted.
		if (this.groups.contains(item))
		{
			throw new IllegalArgumentException("group already belongs to collection");
		}
		if (this.node.getNetwork() != null)
		{
			if (this.node.getNetwork().getNodeGroups().get(item) == null)
			{
				throw new IllegalArgumentException("group does not belong to the same network as this node");
			}
		}
		this.groups.add(index, item);
	}

	@Override
	public final void clear()
	{
		// Removes from the end so the indices of entries not yet removed never shift.
		for(int i = this.groups.size() - 1; i >= 0; i--)
		{
			this.remove(i);
		}
	}

	/**
	 * Remove the specified element from this collection.
	 * @param group The group to remove.
	 * @returns A boolean indicating whether the remove was successful.
	 */
	public final boolean remove(String group)
	{
		// Null returns false, but a name not in the list throws IllegalArgumentException instead
		// of returning false.
		if (group == null)
		{
			return false;
		}
		int index = this.indexOf(group);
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
	public final String remove(int index)
	{
		// Read before removing so the removed name can be returned.
		String group = this.groups.get(index);
		this.groups.remove(index);
		return group;
	}

	//endregion List<String>
	//region IReadOnlyList<String>

	@Override
	public final String get(int index)
	{
		return this.groups.get(index);
	}

	@Override
	public final String set(int index, String value)
	{
		// Renames go through renameGroup instead.
		throw new UnsupportedOperationException();
	}
	//endregion IReadOnlyList<String>
}
