package com.selreto.learning.structure;

import com.selreto.Link;

/**
 * Returns the learned outputs (directed links) from the TAN algorithm.
 * <p/>
 * The links are the same as those in the network itself, so normally this interface does not need to be used.
 */
public final class TANLinkOutput implements LinkOutput
{
	/**
	 * Gets the directed link that has been learned.
	 *
	 * @return A directed link between two nodes.
	 */
	private Link link;

	@Override
	public final Link getLink()
	{
		return this.link;
	}

	TANLinkOutput(Link link)
	{
		this.link = link;
	}
}
