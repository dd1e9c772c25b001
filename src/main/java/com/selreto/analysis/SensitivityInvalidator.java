/*
 * Registers itself with a network on construction and calls invalidate on the
 * SensitivityToParameters object whenever the network reports a change. Changes to distributions,
 * links, nodes, noisy types, noisy orders, states and variables all trigger this. Each listener
 * method ignores its arguments and makes the same single call, so any edit, inside a transaction
 * or not, invalidates. No other state is kept.
 */
package com.selreto.analysis;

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

final class SensitivityInvalidator implements NetworkMonitor {
    
    private SensitivityToParameters sensitivity;
    
    /**
     * A null network is rejected before registering; the sensitivity argument is stored without a
     * check, and nothing here removes the registration later.
     */
    public SensitivityInvalidator(Network network, SensitivityToParameters sensitivity) {
        
        if(network == null)
            throw new NullPointerException("network");
        
        network.addMonitor(this);
        
        this.sensitivity = sensitivity;
        
    }

    /**
     * Fires for every distribution change, regardless of the node, key or kind.
     */
    @Override
    public final void distributionChanged(Node source, NodeDistributionKey key, 
            NodeDistributionKind kind, Distribution newValue, Distribution oldValue) {
        
        sensitivity.invalidate();
    }

    /**
     * Link additions and removals invalidate whether or not they are part of a transaction.
     */
    @Override
    public final void linkCollectionChange(int index, Link added, Link removed, 
            CollectionAction action, boolean inTransaction) {
        
        sensitivity.invalidate();
    }

    @Override
    public final void nodeCollectionChange(int index, Node added, Node removed, 
            CollectionAction action, boolean inTransaction) {
        
        sensitivity.invalidate();
    }

    @Override
    public final void noisyNodeTypeChanged(Node source, NoisyType newValue, NoisyType oldValue) {
        sensitivity.invalidate();
    }

    @Override
    public final void noisyOrderChanged(Link source, NoisyOrder newValue, NoisyOrder oldValue) {
        sensitivity.invalidate();
    }

    /**
     * State additions, removals and other collection actions all invalidate, whatever the index.
     */
    @Override
    public final void statesCollectionChange(Variable source, int index, State added, 
            State removed, CollectionAction action, boolean inTransaction) {
        sensitivity.invalidate();
    }

    @Override
    public final void variableCollectionChange(int index, Variable added, Variable removed, 
            CollectionAction action, boolean inTransaction) {
        
        sensitivity.invalidate();
    }
    
}
