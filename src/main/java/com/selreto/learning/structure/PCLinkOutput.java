package com.selreto.learning.structure;

import com.selreto.Link;

/**
 * Returns the learned outputs (directed links) from the PC algorithm.
 * <p/>
 * The links are the same as those in the network itself.
 */
public final class PCLinkOutput implements LinkOutput
{
	/**
	 * Gets the directed link that has been learned.
	 * @return A directed link between two nodes.
	 */
	private Link link;

	@Override
	public final Link getLink()
	{
		return this.link;
	}

	PCLinkOutput(Link link, Double pValue)
	{
		this.link = link;
	}
}
