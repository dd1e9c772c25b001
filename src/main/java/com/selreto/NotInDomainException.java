/*
 * Unchecked exception for arguments outside a function's domain, with a default message when none
 * is given.
 */
package com.selreto;

/** 
 The exception that is thrown when an arguments is not in the domain of a function.
*/
public class NotInDomainException extends RuntimeException
{
	public NotInDomainException()
	{
		// Chains to the message constructor with a fixed default text.
		this("Arguments not in the domain of this function.");
	}
	public NotInDomainException(String message)
	{
		super(message);
	}
	public NotInDomainException(String message, Throwable innerException)
	{
		super(message, innerException);
	}
	public NotInDomainException(Throwable innerException)
	{
		super(innerException);
	}
}
