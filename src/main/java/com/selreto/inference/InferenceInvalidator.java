/*
 * Listens for network changes and tells a variable elimination engine to drop results that depend
 * on them. The constructor registers the instance with the network, so it receives events from
 * then on. Node, variable, link and state collection changes notify the engine only once the
 * change is reported complete. Distribution, noisy type and noisy order changes notify at once.
 * Distribution changes call onDistributionChanged, and every other event calls onStructureChanged.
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

final class InferenceInvalidator implements NetworkMonitor {

    private VariableEliminationInference engine;

    /**
     * A null network throws NullPointerException naming the parameter, and nothing is registered.
     */
    public InferenceInvalidator(Network network, VariableEliminationInference engine) {
        if (network == null) {
            throw new NullPointerException("network");
        }
        network.addMonitor(this);
        this.engine = engine;
    }

    @Override
    public final void nodeCollectionChange(int startIndex, Node item1, Node item2, CollectionAction action, boolean completed) {
        // The engine is notified only on the completed event, not on events for a change still in
        // progress.
        if (completed) {
            this.engine.onStructureChanged();
        }
    }

    @Override
    public final void variableCollectionChange(int startIndex, Variable item1, Variable item2, CollectionAction action, boolean completed) {
        if (completed) {
            this.engine.onStructureChanged();
        }
    }

    @Override
    public final void linkCollectionChange(int startIndex, Link item1, Link item2, CollectionAction action, boolean completed) {
        if (completed) {
            this.engine.onStructureChanged();
        }
    }

    @Override
    public final void statesCollectionChange(Variable owner, int startIndex, State item1, State item2, CollectionAction action, boolean completed) {
        if (completed) {
            this.engine.onStructureChanged();
        }
    }

    @Override
    public final void distributionChanged(Node owner, NodeDistributionKey key, NodeDistributionKind distributionType, Distribution newDistribution, Distribution oldDistribution) {
        // Only a distribution swap uses the lighter onDistributionChanged; every other handler
        // here reports a structure change.
        this.engine.onDistributionChanged();
    }

    @Override
    public final void noisyNodeTypeChanged(Node owner, NoisyType newValue, NoisyType oldValue) {
        this.engine.onStructureChanged();
    }

    @Override
    public final void noisyOrderChanged(Link owner, NoisyOrder newValue, NoisyOrder oldValue) {
        this.engine.onStructureChanged();
    }
}
