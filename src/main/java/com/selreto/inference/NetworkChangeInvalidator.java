/*
 * Registers itself with a network as soon as it is built and answers every change callback from
 * that network by calling reset on one NoisyNetworkQuery. Node, variable, link, state,
 * distribution and noisy-setting changes all get the same treatment. The reset drops the query's
 * expanded copy, so the next query rebuilds it from the current network. The network must be
 * non-null, but the query is not checked, so a null query fails only when the first change
 * arrives.
 */
package com.selreto.inference;

import com.selreto.CollectionAction;
import com.selreto.Distribution;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.NetworkMonitor;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.NodeDistributionKind;
import com.selreto.NoisyOrder;
import com.selreto.NoisyType;
import com.selreto.State;
import com.selreto.Variable;

final class NetworkChangeInvalidator implements NetworkMonitor {
	private NoisyNetworkQuery query;
	public NetworkChangeInvalidator(Network network, NoisyNetworkQuery query) {
		if (network == null) throw new NullPointerException();
		// The query is assigned before registration, so any callback from the network finds it
		// set.
		this.query = query;
		network.addMonitor(this);
	}
	@Override
	public final void nodeCollectionChange(int index, Node addItem,
			Node removeItem, CollectionAction action, boolean endEdit) {
		// The index, items, action and endEdit flag are all ignored, so every step of a multi-part
		// edit resets again, not only the final one.
		query.reset();
	}
	@Override
	public final void variableCollectionChange(int index, Variable addItem,
			Variable removeItem, CollectionAction action, boolean endEdit) {
		query.reset();
	}
	@Override
	public final void linkCollectionChange(int index, Link addItem,
			Link removeItem, CollectionAction action, boolean endEdit) {
		query.reset();
	}
	@Override
	public final void statesCollectionChange(Variable variable, int index,
			State addItem, State removeItem, CollectionAction action,
			boolean endEdit) {
		query.reset();
	}
	@Override
	public final void distributionChanged(Node node,
			NodeDistributionKey nodeDistributionKey,
			NodeDistributionKind nodeDistributionKind,
			Distribution newDistribution, Distribution oldDistribution) {
		// A changed distribution alters the tables that were copied into the expanded network, so
		// the copy is dropped here as it is for structural changes.
		query.reset();
	}
	@Override
	public final void noisyNodeTypeChanged(Node source,
			NoisyType requested, NoisyType previous) {
		query.reset();
	}
	@Override
	public final void noisyOrderChanged(Link source, NoisyOrder requested,
			NoisyOrder previous) {
		query.reset();
	}
}
