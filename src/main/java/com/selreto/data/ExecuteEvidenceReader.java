/*
 * Callback invoked each time DefaultEvidenceReaderCommand.executeReader creates a reader.
 */
package com.selreto.data;

/**
    /// Delegate to handle a <see cref="DefaultEvidenceReaderCommand.onExecuteReader"/> event.
   */
    /// <param name="eventArgs">Event args.</param>
public
interface ExecuteEvidenceReader
{
    void execute(EvidenceReaderEventArgs eventArgs);
}
