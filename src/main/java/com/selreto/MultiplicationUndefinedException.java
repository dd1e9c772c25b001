/*
 * Unchecked exception for an undefined multiplication, carrying a default or caller-supplied
 * message.
 */
package com.selreto;

final class MultiplicationUndefinedException extends RuntimeException
{
    public MultiplicationUndefinedException()
    {
        this("The multiplication is undefined.");
    }

    public MultiplicationUndefinedException(final String message)
    {
        super(message);
    }
}
