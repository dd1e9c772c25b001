package com.selreto;

import java.io.OutputStream;

/**
 * Represents a method that writes to a stream.
 */
public interface WriteStreamAction {
    void write(OutputStream stream);
}
