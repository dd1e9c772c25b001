/*
 * Caches sub-tables for each root table, keyed by a flat index over the root's tail variables. The
 * map is static, so every TableCache instance reads and writes the same entries. putSubTable
 * stores a table under an index the caller already has. tryGetSubTable rebuilds that index from
 * per-variable state indices and then looks it up.
 */
package com.selreto.inference;

import com.selreto.HeadTail;
import com.selreto.Table;
import com.selreto.VariableContext;

import java.util.HashMap;
import java.util.Map;

final class TableCache
{
    private static Map<Table, Map<Integer,Table>> cachedSubTables = new HashMap<Table, Map<Integer,Table>>();

    public final void putSubTable(Table originalRootTable, int io, Table rootTable)
    {
        // Only tables that have an owner can be cached; any other table is rejected.
        if (originalRootTable.getOwner() == null)
            throw new UnsupportedOperationException();

        Map<Integer,Table> d;

        if ((d = TableCache.cachedSubTables.get(originalRootTable)) == null)
        {
            d = new HashMap<Integer,Table>();
            TableCache.cachedSubTables.put(originalRootTable, d);
        }

        d.put(io, rootTable);
    }

    public final boolean tryGetSubTable(Table originalRootTable, Integer[] stateIndices, Pair<Table,Integer> tio)
    {
        // Calculate io ourselves.

        if (originalRootTable.getSortedVariables().size() != stateIndices.length)
            throw new IllegalStateException();

        // Flattens tail states into one index: each tail variable adds its state times
        // stateRepeat(i). Head entries must be null and add nothing. For example, states [null, 2,
        // 1] with repeats 6 and 1 for the two tails give 2*6 + 1*1 = 13.
        int io = 0;
        for (int i = 0; i < stateIndices.length; i++)
        {
            VariableContext vc = originalRootTable.getSortedVariables().get(i);
            Integer var = stateIndices[i];

            if (vc.getHeadTail() == HeadTail.HEAD)
            {
                if (var != null)
                    throw new IllegalStateException();
            }
            else
            {
                if (var == null)
                    throw new IllegalStateException();

                io += (var) * originalRootTable.stateRepeat(i);
            }
        }

        // The index is written to tio before the lookup. A miss therefore still gives the caller
        // the index to pass to putSubTable.
        tio.second = io;
        tio.first = null;

        Map<Integer,Table> d;
        boolean tableFound = false;
        if ((d = TableCache.cachedSubTables.get(originalRootTable)) != null)
        {
            tableFound = true;
        }

        if (!tableFound)
        {
            return false;
        }

        tio.first = d.get(tio.second);

        return tio.first != null;
    }
}
