/*
 * Unchecked exception for inference that does not converge. The no-argument form supplies a
 * default message, and the other forms pass a message and an optional cause to RuntimeException.
 */
package com.selreto.inference;

/**
 * The exception that is thrown when inference fails to converge.
 */
public class ConvergenceException extends RuntimeException
{

    /**
     * Initializes a new instance of the ConvergenceException class with a default description.
     */
    public ConvergenceException()
    {
        // Default text, used when the caller gives no reason.
        super("Inference failed to converge.");
    }

    /**
     * Initializes a new instance of the ConvergenceException class. Provide a reason for the exception.
     * @param message The message that describes the reason for the exception.
     */
    public ConvergenceException(String message)
    {
        super(message);
    }

    /**
     * Initializes a new instance of the ConvergenceException class. Provide a reason for the exception and a reference to an inner exception.
     * @param message The message that describes the reason for the exception.
     * @param inner An inner exception.
     */
    public ConvergenceException(String message, Exception inner)
    {
        super(message, inner);
    }

}
