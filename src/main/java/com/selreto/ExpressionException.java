package com.selreto;

/**
 * The exception that is thrown when an expression (a function or table expression) cannot be
 * parsed or evaluated.
 */
public class ExpressionException extends RuntimeException
{
    /**
     * Initializes a new instance of the ExpressionException class.
     * @param message The message that describes the reason for the exception.
     */
    public ExpressionException(String message)
    {
        super(message);
    }
}
