package com.selreto.analysis;

/**
 * The type of the logarithm used when calculating information entropy. See {@link Entropy#calculate}.
 */
public enum EntropyLogarithmBase {

	/**
	 * Calculate the information entropy measured in nats using the natural logarithm.
	 */
	NATURAL, 
	/**
	 * Calculate the information entropy measured in bits using the logarithm base 2.
	 */
	TWO

}
