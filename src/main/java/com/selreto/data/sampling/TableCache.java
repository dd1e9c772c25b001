/*
 * Caches derived tables per source table and per tail-state index. lookupCachedTable turns a full
 * state assignment into that index and reports whether a table is stored there, and putCachedTable
 * stores one under it.
 */
package com.selreto.data.sampling;

import com.selreto.HeadTail;
import com.selreto.Table;

import java.util.HashMap;
import java.util.Map;

final class TableCache
{
    private final Map<Table, Map<Integer, Table>> cache = new HashMap<Table, Map<Integer, Table>>();

    public final void putCachedTable(Table table, int stateIndex, Table value)
    {            
        if(table.getOwner() == null) throw new UnsupportedOperationException();
            
        
        Map<Integer,Table> entry = cache.get(table);
        if (entry == null)
        {
            entry = new HashMap<Integer,Table>();
            cache.put(table, entry);
        }
        entry.put(stateIndex, value);
    }

    public final boolean lookupCachedTable(Table table, Integer[] states, Pair<Table, Integer> index)
    {          
        // states needs one entry per sorted variable: null at each head position and a state index
        // at each tail position. Anything else throws IllegalStateException.
        if(table.getSortedVariables().size() != states.length) throw new IllegalStateException();
        
        // Sparse state repeat
        int sparseIndex = 0;            
        for (int stateIndex = 0; stateIndex < states.length; stateIndex++)
        {
            Integer state = states[stateIndex];
            HeadTail headTail = table.getSortedVariables().get(stateIndex).getHeadTail();

            if (headTail == HeadTail.HEAD)
            {
                if(state != null) throw new IllegalStateException();
            }
            else
            {
                if(state == null) throw new IllegalStateException();
                // Tail states combine through their repeats, so stateRepeat 1 and 3 with states 2
                // and 1 give 2 + 3 = 5.
                sparseIndex += table.stateRepeat(stateIndex) * state;
            }
        }
        
        // index.second is set even on a miss, so the caller can pass it straight to
        // putCachedTable.
        index.second = sparseIndex;
        index.first = null;
        Map<Integer,Table> map = cache.get(table); 
        if(map == null) return false;
        
        index.first = map.get(index.second); 
        if(index.first != null) return true;
        return false;
    }        
}
