/*
 * Holds a Network and returns it through CrossValidationNetwork; setNetwork can replace it after
 * construction.
 */
package com.selreto.data;

import com.selreto.Network;

public final class DefaultCrossValidationNetwork implements CrossValidationNetwork {

    private Network network;

    public DefaultCrossValidationNetwork(Network network) {
        this.network = network;
    }

    @Override
    public Network getNetwork() {
        return this.network;
    }

    public void setNetwork(Network value) {
        this.network = value;
    }
}
