/*
 * Carries the DefaultEvidenceReader just created by executeReader to the onExecuteReader handler.
 */
package com.selreto.data;

/**
 * Provides data for an <see cref="EvidenceReader"/>.
 */
public final class EvidenceReaderEventArgs
{
    /**
     * Package-private, so only code in this package can create these arguments.
     */
    EvidenceReaderEventArgs(DefaultEvidenceReader evidenceReader)
    {
        this.evidenceReader = evidenceReader;
    }

    private DefaultEvidenceReader evidenceReader;

    /**
    /// Evidence reader.
   */
    public
    final DefaultEvidenceReader getEvidenceReader()
    {
        return evidenceReader;
    }
}
