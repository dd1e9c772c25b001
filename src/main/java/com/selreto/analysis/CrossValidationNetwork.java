package com.selreto.analysis;

import com.selreto.Network;

/**
 * Holds a wrapper around the <code>Network</code>.
 */
public interface CrossValidationNetwork {

    Network getNetwork();
    
}
