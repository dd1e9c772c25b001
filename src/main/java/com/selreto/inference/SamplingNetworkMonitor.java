/*
 * Listens for a network's change notifications and marks the sampling inference as needing a
 * rebuild. The constructor registers the monitor with the network. Collection changes mark the
 * structure dirty only when endEdit is set. Noisy type and order changes always mark it dirty, and
 * a distribution change marks only the sampler dirty.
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

final class SamplingNetworkMonitor implements NetworkMonitor {

    private LikelihoodSamplingInference inference;

    public SamplingNetworkMonitor(Network network, LikelihoodSamplingInference inference) {
        if (network == null) {
            throw new NullPointerException("network");
        }

        network.addMonitor(this);
        this.inference = inference;
    }

    public final void nodeCollectionChange(int index, Node addItem, Node removeItem, CollectionAction action, boolean endEdit) {
        // Only the notification that ends an edit, with endEdit set, marks the structure; earlier
        // notifications are ignored.
        if (endEdit) {
            inference.markStructureDirty();
        }
    }

    public final void variableCollectionChange(int index, Variable addItem, Variable removeItem, CollectionAction action, boolean endEdit) {
        if (endEdit) {
            inference.markStructureDirty();
        }
    }

    @Override
    public final void linkCollectionChange(int index, Link addItem, Link removeItem, CollectionAction action, boolean endEdit) {
        if (endEdit) {
            inference.markStructureDirty();
        }
    }

    public final void statesCollectionChange(Variable variable, int index, State addItem, State removeItem, CollectionAction action, boolean endEdit) {
        if (endEdit) {
            inference.markStructureDirty();
        }
    }

    /**
     * A distribution change leaves the structure intact, so only the sampler is marked.
     */
    public final void distributionChanged(Node sender, NodeDistributionKey key, NodeDistributionKind kind, Distribution addItem, Distribution removeItem) {
        inference.markSamplerDirty();
    }

    /**
     * Noisy type and order changes carry no endEdit flag, so they mark the structure at once.
     */
    public final void noisyNodeTypeChanged(Node sender, NoisyType newValue, NoisyType oldValue) {
        inference.markStructureDirty();
    }

    public final void noisyOrderChanged(Link sender, NoisyOrder newValue, NoisyOrder oldValue) {
        inference.markStructureDirty();
    }
}
