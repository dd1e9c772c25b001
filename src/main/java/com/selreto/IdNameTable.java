/*
 * Records one name per integer id, keeping the first name given.
 */
package com.selreto;

import java.util.HashMap;
import java.util.Map;

final class IdNameTable {

    private Map<Integer, String> names = new HashMap<Integer, String>();

    /**
     * Returns true only when the id was new; a second call with id 5 keeps the first name and
     * returns false.
     */
    public final boolean addIfAbsent(final int id, final String name)
    {
        if (!names.containsKey(id))
        {
            names.put(id, name);
            return true;
        }
        return false;
    }

}
