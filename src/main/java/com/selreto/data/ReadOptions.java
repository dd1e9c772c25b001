package com.selreto.data;

/**
 * Represents options used when reading data.
 */
public interface ReadOptions
{
    /**
     * <p>Indicates that the evidence is already cleared; when false, readers reset (clear) it prior to reading in a new case.
     * When evidence is made orphan, it is effectively considered un-observed.</p>
     * <p>Valid for non-temporal reading only.</p>
     */
    boolean getCleared();
}
