/*
 * Checked exception for a query whose evidence cannot all hold at once (zero likelihood). The
 * no-argument form supplies a default message, and the other form passes a message to Exception.
 */
package com.selreto.inference;

/**
 * The exception that is thrown when the evidence is inconsistent, that is, it has zero probability.
 */
public class InconsistentEvidenceException extends Exception
{

    /**
     * Initializes a new instance of the InconsistentEvidenceException class with a default description.
     */
    public InconsistentEvidenceException()
    {
        // Default text, used when the caller gives no reason.
        super("Inconsistent evidence was detected.");
    }

    /**
     * Initializes a new instance of the InconsistentEvidenceException class. Provide a reason for the exception.
     * @param message The message that describes the reason for the exception.
     */
    public InconsistentEvidenceException(String message)
    {
        super(message);
    }

}
