/*
 * Holds the single cleared flag that read calls consult; the no-argument constructor leaves it
 * false, the boolean default, and the setter can change it after construction.
 */
package com.selreto.data;

/**
 * Provides default options for reading.
 */
public final class DefaultReadOptions implements ReadOptions
{
     public DefaultReadOptions()
    {
    }

    public DefaultReadOptions(boolean cleared)
    {
        this.cleared = cleared;
    }

/**
 /// Indicates that the evidence is already cleared; when false, readers reset (clear) it prior to reading in a new case. When evidence is made orphan, it is effectively considered un-observed.
   */
    /// <value><c>true</c> if already cleared; otherwise, <c>false</c> (the reader resets it).</value>
private
    boolean cleared;
    @Override
    public final boolean getCleared()
    {
        return cleared;
    }
    public final void setCleared(boolean value)
    {
        if (cleared != value)
        {
            cleared = value;
        }
    }


}
