package com.selreto.data;

/**
 * The progress callback interface
 *
 */
public interface DataProgress {

    /**
     * Progress has been made.
     * @param e The progress details.
     */
    void execute(DataProgressEventArgs e);
}
