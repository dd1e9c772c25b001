/*
 * Read-only list view of the links into or out of one node, backed directly by the list handed to
 * the constructor. Only package code changes it, through addLink and removeLink, because the add
 * and set it inherits from AbstractList throw UnsupportedOperationException.
 */
package com.selreto;

import java.util.AbstractList;
import java.util.List;

/** 
 * Collection type associated with a node which indicates the links in/out of a node.
 */
public final class NodeLinkCollection extends AbstractList<Link>
{
	private List<Link> links;
	private Node node;

	NodeLinkCollection(Node node, List<Link> items)
	{
		// Not copied: the owner's list and this view are the same object.
		this.links = items;
		this.node = node;
	}
	/**
	 * @property
	 * The node that owns this collection.
	 */
	public final Node getNode()
	{
		return this.node;
	}

	final void addLink(Link link)
	{
		this.links.add(link);
	}

	final void removeLink(Link link)
	{
		// The link is expected to be present; indexOf matches with equals and the first match is
		// removed.
		int index = this.links.indexOf(link);
		this.links.remove(index);
	}

	//region IReadOnlyList<Link>

	@Override
	public final Link get(int index)
	{
		return this.links.get(index);
	}

	@Override
	public final int size()
	{
		return this.links.size();
	}
	//endregion IReadOnlyList<Link>
}
