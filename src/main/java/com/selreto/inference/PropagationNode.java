package com.selreto.inference;

import com.selreto.Distribution;

final class PropagationNode {

    public Distribution distribution;

    public PropagationNode parent;

    /**
     * Indicates if the node is blocked; propagation does not support blocked nodes.
     */
    public boolean blocked;

    /**
     * When set, an incoming message is not divided by the sender's previous distribution.
     */
    public boolean fixed;

    public PropagationNode[] neighbors;

    @Override
    public final String toString() {
        return distribution.toString() ;
    }
}
