/*
 * Holds one network reference, which only code in this package can set and any caller can read.
 */
package com.selreto.learning.parameters;

import com.selreto.Network;

public final class DistributedMapperContext {

    final void setNetwork(Network value){
        network = value;
    }
    
    private Network network;
    /**
    * Gets the network.
    */
    public final Network getNetwork(){
        return network;
    }
}
