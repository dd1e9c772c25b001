/*
 * Forwards every network change notification to DecisionInference.reset, so that any change to
 * nodes, variables, links, states, distributions or noisy settings discards the cached mirrors and
 * engines, and the next query rebuilds them. The monitor registers itself with the network when it
 * is constructed.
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

/**
 * Monitors network changes to keep the DecisionInference state up to date.
 */
final class NetworkChangeMonitor implements NetworkMonitor {

    private DecisionInference decisionInference;

    public NetworkChangeMonitor(Network network, DecisionInference decisionInference) {
        if (network == null) {
            throw new NullPointerException();
        }
        this.decisionInference = decisionInference;
        // Registration happens here, so constructing the monitor is enough for the network to
        // start calling back.
        network.addMonitor(this);
    }

    @Override
    public final void nodeCollectionChange(int index, Node add, Node remove, CollectionAction action, boolean complete) {
        // Any node addition, removal or other collection action discards the decision state,
        // whatever the index or completion flag.
        this.decisionInference.reset();
    }

    @Override
    public final void variableCollectionChange(int index, Variable add, Variable remove, CollectionAction action, boolean complete) {
        this.decisionInference.reset();
    }

    @Override
    public final void linkCollectionChange(int index, Link add, Link remove, CollectionAction action, boolean complete) {
        this.decisionInference.reset();
    }

    @Override
    public final void statesCollectionChange(Variable variable, int index, State add, State remove, CollectionAction action, boolean complete) {
        this.decisionInference.reset();
    }

    @Override
    public final void distributionChanged(Node node, NodeDistributionKey key, NodeDistributionKind kind, Distribution newDistribution, Distribution oldDistribution) {
        // Distribution changes reset too, since prepare copied decision tables that would
        // otherwise be stale.
        this.decisionInference.reset();
    }

    @Override
    public final void noisyNodeTypeChanged(Node node, NoisyType newNoisyType, NoisyType oldNoisyType) {
        this.decisionInference.reset();
    }

    @Override
    public final void noisyOrderChanged(Link link, NoisyOrder newNoisyOrder, NoisyOrder oldNoisyOrder) {
        this.decisionInference.reset();
    }
}
