/*
 * Unchecked exception for a covariance matrix that is not symmetric positive definite, with a
 * default message when none is given.
 */
package com.selreto;

/** 
 The exception that is thrown the covariance matrix supplied is not symmetric positive definite (SPD).
*/
public class NotSpdException extends RuntimeException
{
	public NotSpdException()
	{
		// Chains to the message constructor with a fixed default text.
		this("Covariance matrix is not positive definite.");
	}
	public NotSpdException(String message)
	{
		super(message);
	}
	public NotSpdException(String message, Throwable innerException)
	{
		super(message, innerException);
	}
	public NotSpdException(Throwable innerException)
	{
		super(innerException);
	}
}
