package com.selreto;

import java.io.InputStream;

/**
 * Represents a set of named values, each of which can be read as a stream.
 * Implemented by the caller, for example to pass data between the parts of a distributed
 * parameter learning run (see {@link Distributer}).
 */
public interface NameValuesReader {
    /**
     * Opens the value stored under the specified name.
     * @param key The name of the value.
     * @return A stream holding the value; the caller closes it.
     */
    InputStream read(String key);

    /**
     * Determines whether a value is stored under the specified name.
     * @param key The name of the value.
     * @return True if the value exists, otherwise false.
     */
    boolean contains(String key);
}
