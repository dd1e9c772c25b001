package com.selreto.analysis;

import com.selreto.Network;

/**
 * Holds a wrapper around the <code>Network</code>.
 */
public final class DefaultCrossValidationNetwork implements CrossValidationNetwork {
	
	public DefaultCrossValidationNetwork(Network network) {
		this.setNetwork(network);
	}
	
	private Network network;

	/**
	 * The model used to make the prediction.
	 * 
	 * @return The model used to make the prediction.
	 */
	@Override
	public final Network getNetwork() {
		return network;
	}
	
	public final void setNetwork(Network value) {
		network = value;
	}
	
}
