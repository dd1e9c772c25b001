/*
 * Collects parse errors over text held in a CharReader. Errors are created from codes and optional
 * arguments or positions and are kept in a list that is only allocated when the first one arrives.
 * reset moves the reader's mark and drops earlier entries, and positions at or after the mark are
 * reported relative to it.
 */
package com.selreto.inference;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

class EntryBuffer implements Closeable
{
    protected EntryBuffer(String value)
    {
        this.store = new CharReader(value);
    }

    @Override
    public void close() 
    {
        this.store.close();
    }

    protected final void reset()
    {
        // Marks the current reader position as the new origin and discards all entries.
        this.store.setMark();
        this.entries = null;
    }

    /**
     * Returns a new array copy, or null rather than an empty array when nothing was recorded.
     */
    protected final ParseError[] getEntries()
    {
        if (this.entries!=null)
        {
            ParseError[] arr = new ParseError[this.entries.size()];
            this.entries.toArray(arr);
            return arr;
        }
        return null;
    }

    protected final void addEntryAt(int position,int length,ErrorCode errorCode)
    {
        ParseError entry = this.createEntryAt(position,length,errorCode);
        this.appendEntry(entry);
    }

    protected final void addEntry(ErrorCode errorCode)
    {
        ParseError entry = this.createEntry(errorCode);
        this.appendEntry(entry);
    }

    protected final void addEntryWithArgs(ErrorCode errorCode,Object... args)
    {
        ParseError error = new ParseError(errorCode,args);
        this.appendEntry(error);
    }

    protected final void appendEntry(ParseError entry)
    {
        // Null entries are ignored, and the list is created with capacity 8 on the first real
        // entry.
        if (entry!=null)
        {
            if (this.entries == null)
            {
                this.entries = new ArrayList<ParseError>(8);
            }
            this.entries.add(entry);
        }
    }

    protected final ParseError createEntryAt(int position,int length,ErrorCode errorCode)
    {
        // For example, with the mark at 10, position 15 is reported as 5, while position 4 lies
        // before the mark and stays 4.
        int mappedPosition = this.toLocalIndex(position);
        return new ParseError(mappedPosition,length,errorCode);
    }

    // positions at or after the mark are made relative to it
    private int toLocalIndex(int index)
    {
        if (index >= this.store.getMarkPosition())
        {
            return index - this.store.getMarkPosition();
        }
        return index;
    }

    /**
     * Static, so it carries no position and needs no reader state.
     */
    protected static ParseError createEntry(ErrorCode errorCode)
    {
        return new ParseError(errorCode);
    }

    private List<ParseError> entries;
    final CharReader store;
}
