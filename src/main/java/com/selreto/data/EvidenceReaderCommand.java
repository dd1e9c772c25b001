package com.selreto.data;

/**
 * Represents a command to create an <see cref="EvidenceReader"/>.
 * <see cref="EvidenceReaderCommand"/> instances should be obtained using an implementation
 * of <see cref="EvidenceReaderCommandFactory"/>.
 * <see cref="EvidenceReader"/> instances can be obtained from an <see cref="EvidenceReaderCommand"/> by calling
 * the <see cref="EvidenceReaderCommand.executeReader"/> method.
 */
public interface EvidenceReaderCommand
{
    /**
     * Execute the command and obtain an <see cref="EvidenceReader"/>, which can be used to read data.
     *
     * @return Evidence reader.
     */
    EvidenceReader executeReader();
}
