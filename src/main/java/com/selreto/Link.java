/*
 * A directed link from a parent node to a child node, optionally at a temporal order greater than
 * zero for time-series networks. A link is detached (network null, index -1) until it is added to a
 * network's link collection, which sets both through the package setters and does all validation.
 * The noisy order is used by noisy nodes; changing it on an attached link tells the network's
 * monitors. copy produces a detached link between other nodes with the same description, noisy
 * order and custom properties.
 */
package com.selreto;

/**
 * @object link
 * Represents a directed link between two nodes in a Bayesian network.
 */
public class Link implements Cloneable
{
	private Node from;
	private Node to;
	private int temporalOrder;
	private String description;
	private NoisyOrder noisyOrder = NoisyOrder.ASCENDING;
	/**
	 * Set only by NetworkLinkCollection; null while the link is detached.
	 */
	private Network network;
	/**
	 * Position in the network's link collection; -1 while the link is detached.
	 */
	private int index = -1;
	private CustomPropertyCollection customProperties;

	/**
	 * Creates a new link with temporal order zero.
	 * @param from The parent node.
	 * @param to The child node.
	 */
	public Link(Node from, Node to)
	{
		this(from, to, 0);
	}

	/**
	 * Creates a new link.
	 * @param from The parent node.
	 * @param to The child node.
	 * @param temporalOrder The temporal order of the link; zero for an ordinary link, greater than
	 * zero for a link between time slices.
	 */
	public Link(Node from, Node to, int temporalOrder)
	{
		checkEnds(from, to, temporalOrder);
		this.from = from;
		this.to = to;
		this.temporalOrder = temporalOrder;
		this.customProperties = new CustomPropertyCollection(this);
	}

	// the argument checks of a new link and of a copy
	private static void checkEnds(Node from, Node to, int temporalOrder)
	{
		if (from == null)
		{
			throw new NullPointerException("from");
		}
		if (to == null)
		{
			throw new NullPointerException("to");
		}
		if (temporalOrder < 0)
		{
			throw new IllegalArgumentException("Temporal order cannot be negative.");
		}
	}

	/**
	 * @property
	 * The node the link starts from (the parent).
	 */
	public final Node getFrom()
	{
		return this.from;
	}

	/**
	 * @property
	 * The node the link points to (the child).
	 */
	public final Node getTo()
	{
		return this.to;
	}

	/**
	 * @property
	 * The temporal order of the link. Zero means the link lies within a time slice.
	 */
	public final int getTemporalOrder()
	{
		return this.temporalOrder;
	}

	/**
	 * @property
	 * The network the link belongs to, or null if it has not been added to one.
	 */
	public final Network getNetwork()
	{
		return this.network;
	}

	final void setNetwork(Network value)
	{
		this.network = value;
	}

	/**
	 * @property
	 * The index of the link in its network's link collection, or -1 if it has not been added.
	 */
	public final int getIndex()
	{
		return this.index;
	}

	final void setIndex(int value)
	{
		this.index = value;
	}

	/**
	 * @property
	 * A description of the link.
	 */
	public final String getDescription()
	{
		return this.description;
	}

	public final void setDescription(String value)
	{
		this.description = value;
	}

	/**
	 * @property
	 * The order used to sort values in noisy order inference.
	 */
	public final NoisyOrder getNoisyOrder()
	{
		return this.noisyOrder;
	}

	public final void setNoisyOrder(NoisyOrder value)
	{
		if (this.noisyOrder == value)
		{
			return;
		}
		NoisyOrder oldValue = this.noisyOrder;
		this.noisyOrder = value;
		if (this.network != null)
		{
			this.network.fireNoisyOrderChanged(this, oldValue);
		}
	}

	/**
	 * @property
	 * Collection of custom properties for this link.
	 */
	public final CustomPropertyCollection getCustomProperties()
	{
		return this.customProperties;
	}

	/**
	 * Copy this link between other nodes, including its description, noisy order and custom
	 * properties. The returned link does not belong to any network.
	 * @param from The parent node of the copy.
	 * @param to The child node of the copy.
	 * @param temporalOrder The temporal order of the copy.
	 * @return The copy.
	 */
	public final Link copy(Node from, Node to, int temporalOrder)
	{
		Link copy;
		try
		{
			copy = (Link)this.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new UnsupportedOperationException();
		}
		checkEnds(from, to, temporalOrder);
		copy.from = from;
		copy.to = to;
		copy.temporalOrder = temporalOrder;
		copy.network = null;
		copy.index = -1;
		copy.customProperties = new CustomPropertyCollection(copy);
		for (CustomProperty property : this.customProperties)
		{
			copy.customProperties.add(property.copy());
		}
		return copy;
	}
}
