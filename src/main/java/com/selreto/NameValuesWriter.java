package com.selreto;

/**
 * Represents a destination for named values, each of which is written to a stream.
 * Implemented by the caller, for example to collect the results of the parts of a distributed
 * parameter learning run (see {@link Distributer}).
 */
public interface NameValuesWriter {
    /**
     * Writes a value under the specified name.
     * @param key The name of the value.
     * @param action Writes the value to the stream it is given.
     */
    void write(String key, WriteStreamAction action);
}
