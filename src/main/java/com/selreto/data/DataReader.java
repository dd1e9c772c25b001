package com.selreto.data;

import java.io.Closeable;

/**
 *  An interface for implementing low level data readers.
 *  This simply moves the cursor forward and allows access to the metadata and data.
 */
public interface DataReader extends DataRecord, Closeable {

    /**
     * Move to the next row.
     * @return True if there is another row.
     */
    boolean read();
    
    /**
     * Release any resources.
     */
    @Override
    void close();
    
}
