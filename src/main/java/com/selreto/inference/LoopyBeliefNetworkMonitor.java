/*
 * Registers itself on a network and turns change notifications into flags on the linked
 * LoopyBeliefInference. Node, variable, link and state collection changes call markNeedsRebuild
 * only on the notification whose complete flag is true. Noisy type and noisy order changes always
 * request a rebuild. Distribution changes only call markDistributionsChanged.
 */
package com.selreto.inference;

/**
 * Listens for changes to a network.
 */
final class LoopyBeliefNetworkMonitor implements com.selreto.NetworkMonitor
{
	private LoopyBeliefInference inference;

	/**
	 * The network must be non-null. Registration happens inside the constructor, so notifications
	 * can arrive as soon as addMonitor runs.
	 */
	public LoopyBeliefNetworkMonitor(com.selreto.Network network, LoopyBeliefInference inference)
	{
		if (network == null)
		{
			throw new NullPointerException("network");
		}
		network.addMonitor(this);
		this.inference = inference;
	}

	@Override
	public final void nodeCollectionChange(int index, com.selreto.Node add, com.selreto.Node remove, com.selreto.CollectionAction action, boolean complete)
	{
		// The intermediate notifications of a batched change are ignored, so a multi-item edit
		// calls markNeedsRebuild once, on its final notification.
		if (complete)
		{
			inference.markNeedsRebuild();
		}
	}

	@Override
	public final void variableCollectionChange(int index, com.selreto.Variable add, com.selreto.Variable remove, com.selreto.CollectionAction action, boolean complete)
	{
		if (complete)
		{
			inference.markNeedsRebuild();
		}
	}

	@Override
	public final void linkCollectionChange(int index, com.selreto.Link add, com.selreto.Link remove, com.selreto.CollectionAction action, boolean complete)
	{
		if (complete)
		{
			inference.markNeedsRebuild();
		}
	}

	@Override
	public final void statesCollectionChange(com.selreto.Variable variable, int index, com.selreto.State add, com.selreto.State remove, com.selreto.CollectionAction action, boolean complete)
	{
		if (complete)
		{
			inference.markNeedsRebuild();
		}
	}

	@Override
	public final void distributionChanged(com.selreto.Node node, com.selreto.NodeDistributionKey key, com.selreto.NodeDistributionKind kind, com.selreto.Distribution newDistribution, com.selreto.Distribution oldDistribution)
	{
		// Distribution edits use the lighter markDistributionsChanged flag instead of a rebuild,
		// whatever the node, key or kind.
		inference.markDistributionsChanged();
	}

	@Override
	public final void noisyNodeTypeChanged(com.selreto.Node node, com.selreto.NoisyType newNoisyType, com.selreto.NoisyType oldNoisyType)
	{
		inference.markNeedsRebuild();
	}

	@Override
	public final void noisyOrderChanged(com.selreto.Link link, com.selreto.NoisyOrder newNoisyOrder, com.selreto.NoisyOrder oldNoisyOrder)
	{
		inference.markNeedsRebuild();
	}
}
