/*
 * Defines a case-by-case reading contract: each read call fills the given evidence for one case
 * and advances, returning false once no cases remain, and close releases the underlying source.
 */
package com.selreto.data;

import com.selreto.inference.Evidence;

import java.io.Closeable;

/**
    /// Represents a reader capable of reading evidence from a data source.
    ///
    /// The evidence reader should be obtained from an <see cref="EvidenceReaderCommand"/>.
    /// To read the next case, call the <see cref="read"/> method before reading the associated evidence.
    /// The <see cref="read"/> method will return <c>false</c> when there are no more cases.
   */
public
interface EvidenceReader extends Closeable
{

/**
    /// Reads the current non-temporal case's evidence and moves to the next case.
   */
    /// <param name="evidence">Will be populated with evidence when read.</param>
    /// <param name="readOptions">Options</param>
    /// <returns>Returns <c>true</c> if a case was read; otherwise, <c>false</c> if there are no more cases.</returns>
    boolean read(Evidence evidence, ReadOptions readOptions);

    /**
     * Redeclaring close without a throws clause means callers need not catch the checked
     * IOException that Closeable.close declares.
     */
    @Override
    void close();
}
