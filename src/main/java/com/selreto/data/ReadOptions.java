package com.selreto.data;

/**
 * Represents options used when reading data.
 */
public interface ReadOptions
{
    /**
     * <p>Indicates if evidence will be reset (or cleared) prior to reading in a new case.
     * When evidence is made orphan, it is effectively considered un-observed.</p>
     * <p>Valid for non-temporal reading only.</p>
     */
    boolean getCleared();
}
