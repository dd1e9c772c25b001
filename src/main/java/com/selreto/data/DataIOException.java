package com.selreto.data;

/**
 * Unchecked exception thrown when reading data from an underlying source (such as a database) fails.
 *
 */
public class DataIOException extends RuntimeException {

    /**
     * Initializes a new instance of the DataIOException class.
     * @param message The message describing the failure.
     * @param cause The underlying exception.
     */
    public DataIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
