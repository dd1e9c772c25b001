package com.selreto.data;

import com.selreto.Network;

/**
 * A trained network used for testing during cross validation.
 */
public interface CrossValidationNetwork {
    /**
     * Get the trained network.
     * @return A trained network.
     */
    Network getNetwork();
}
