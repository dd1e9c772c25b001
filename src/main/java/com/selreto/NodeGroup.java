/*
 * Holds one named grouping that nodes can belong to, with a description and its own custom
 * properties. The name is required at construction and is kept non-empty from then on. While the
 * group sits in a network's group collection (parent is non-null), renaming it also rekeys that
 * collection and renames the group on every node. Nodes refer to groups by name, so this keeps
 * them in step. copy produces a detached group whose custom properties are copied one by one
 * rather than shared.
 */
package com.selreto;

/** 
 * @object group
 * Represents a node group (or grouping) in a Bayesian network.
 * Groups are used to organise nodes in a network.
 */
public final class NodeGroup implements Cloneable
{
	private String name;
	private String description;
	/**
	 * Set only through setParent by the owning collection; null while detached, and setName
	 * touches network indexes only when it is non-null.
	 */
	private NetworkNodeGroupCollection parent;
	/**
	 * Created in initialize, so every group, including a copy, owns a separate collection.
	 */
	private CustomPropertyCollection customProperties;

	/**
     * Create a new node group with a name.
	 * @param name The name of the node group.
     */
	public NodeGroup(String name)
	{
		initialize(name);
	}

	/**
	 * Function to be called when initialising.
	 */
	private void initialize(String name)
	{
		// Null or empty names are rejected here, which covers both the constructor and copy.
		if (NetworkUtils.isNullOrEmpty(name))
		{
			throw new IllegalArgumentException("Name has not been specified");
		}
		this.name = name;
		this.customProperties = new CustomPropertyCollection(this);
	}

	//region CustomProperties
	/**
	 * @property
	 * Collection of custom properties for this node group.
	 */
	public final CustomPropertyCollection getCustomProperties()
	{
		return this.customProperties;
	}
	//endregion CustomProperties

	//region Copy
	/**
	 * Copy this node group, including its custom properties. 
	 * The returned group does not belong to any collection. 
	 */
	public final NodeGroup copy()
	{
		NodeGroup copy;
		try
		{
			// clone copies every field, so the copy briefly shares parent and customProperties
			// with this group; the next steps replace both.
			copy = (NodeGroup)this.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new UnsupportedOperationException();
		}
		copy.parent = null;
		// Re-running initialize gives the copy a fresh, empty property collection before each
		// property is copied in, so edits on the copy never reach this group's properties.
		copy.initialize(this.name);
		for(CustomProperty property : this.customProperties)
		{
			copy.customProperties.add(property.copy());
		}

		return copy;
	}

	//endregion Copy

	//region Name
	/**
	 * @property
	 * The name of this node group.
	 */
	public final String getName()
	{
		return this.name;
	}

	public final void setName(String value)
	{
		// Setting an equal name is a no-op and skips all re-indexing.
		if (this.name == null ? value == null : this.name.equals(value))
		{
			return;
		}
		// validate
		if (NetworkUtils.isNullOrEmpty(value))
		{
			throw new IllegalArgumentException("name cannot be null or empty");
		}

		// While attached, the network-level group collection is told about the new name before the
		// field changes and is rekeyed from old to new name after it. Then every node's group list
		// is renamed, because nodes store group names rather than group objects.
		if (this.parent != null)
		{
			this.parent.getNetwork().getNodeGroups().checkNameAvailable(value);
		}
		String oldName = this.name;
		this.name = value;
		if (this.parent != null)
		{
			this.parent.getNetwork().getNodeGroups().rekeyNodeGroup(this, oldName, value);
			// rename the group on every node that references it
			for(Node node : this.parent.getNetwork().getNodes())
			{
				node.getGroups().renameGroup(oldName, value);
			}
		}
	}
	//endregion Name

	//region Description
	/**
	 * @property
	 * Description of this node group.
	 */
	public final String getDescription()
	{
		return this.description;
	}

	public final void setDescription(String value)
	{
		// Equal values are ignored; no validation is done, so null is accepted.
		if (this.description == null ? value == null : this.description.equals(value))
		{
			return;
		}
		this.description = value;
	}
	//endregion Description

	//region Parent
	/**
	 * The parent node group collection that contains this node group.
	 */
	public final NetworkNodeGroupCollection getParent()
	{
		return this.parent;
	}

	/**
	 * Package-private, so only the owning collection attaches or detaches the group; an equal
	 * value is ignored.
	 */
	final void setParent(NetworkNodeGroupCollection value)
	{
		if (this.parent == null ? value == null : this.parent.equals(value))
		{
			return;
		}
		this.parent = value;
	}
	//endregion Parent
}
