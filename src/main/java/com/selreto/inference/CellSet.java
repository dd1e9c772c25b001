/*
 * Holds factor entries in two forms, a fixed-size slot array and a map keyed by integer, plus a
 * dirty flag; clear nulls every slot, empties the map and resets the flag.
 */
package com.selreto.inference;

import java.util.HashMap;
import java.util.Map;

final class CellSet {

    /**
     * The dense entry array, which may contain nulls.
     */
    public FactorEntry[] slots;

    public Map<Integer, FactorEntry> entriesByKey = new HashMap<>();

    public boolean dirty;

    public CellSet(final int size) {
        slots = new FactorEntry[size];
    }

    final void clear() {
        for (int i=0; i<slots.length; i++) {
            slots[i] = null;
        }
        entriesByKey.clear();
        dirty = false;
    }
}
