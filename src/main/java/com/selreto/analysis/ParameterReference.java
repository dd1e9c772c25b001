/*
 * Identifies one entry of a node's distribution table by node, distribution key and states. The
 * constructors reject null arguments and fall back to the default key when none is given. The
 * states array is copied, so later changes to the caller's array do not affect it, but getStates
 * returns the internal array itself.
 */
package com.selreto.analysis;

import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.State;

/**
 * Represents a reference to a node distribution table entry
 */
public final class ParameterReference {

    private Node node;
    private NodeDistributionKey key;
    private State[] states;

    public ParameterReference(Node node, State[] states){
        this(node, NodeDistributionKey.getDefault(),states);
    }

    public ParameterReference(Node node, NodeDistributionKey key, State[] states) {
        if(node==null)
            throw new NullPointerException("node");
        if(key==null)
            throw new NullPointerException("key");
        if(states ==null)
            throw new NullPointerException("states");
        
        this.node =node;
        this.key =key;
        this.states = new State[states.length];
        System.arraycopy(states,0,this.states,0,states.length);
    }

    public final Node getNode() {
        return node;
    }

    public final NodeDistributionKey getKey() {
        return key;
    }

    public final State[] getStates() {
        return states;
    }
}
