/*
 * Unchecked exception for a network, node, variable or distribution that fails validation, for
 * example a node with no variables, a missing distribution or a graph that is not a DAG.
 */
package com.selreto;

/** 
 The exception that is thrown when a network is not valid.
*/
public class InvalidNetworkException extends RuntimeException
{
	public InvalidNetworkException(String message)
	{
		super(message);
	}
}
