package com.selreto.data;

/**
 * A factory for creating a DataReader.
 *
 */
public interface DataReaderCommand {

    /**
     * Create a DataReader.
     * @return The DataReader.
     */
    DataReader executeReader();
    
}
