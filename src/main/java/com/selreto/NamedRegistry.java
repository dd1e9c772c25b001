/*
 * Maps names to items, with methods to validate a name, add, rename, remove and look up entries.
 * The nullable flag decides whether a null or empty name is silently skipped or rejected. add does
 * not check for duplicates and replaces an existing entry, so duplicate detection rests on calling
 * checkNameAvailable first.
 */
package com.selreto;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps names to items; null or empty names are never stored.
 */
final class NamedRegistry<T> {

    private Map<String, T> entries = new HashMap<String, T>();

    public final void clear()
    {
        entries.clear();
    }

    /**
     * A null or empty name passes only when nullable is true, and any name already present is
     * rejected.
     */
    public final void checkNameAvailable(final String name, final boolean nullable)
    {
        if (NetworkUtils.isNullOrEmpty(name))
        {
            if (nullable)
            {
                return;
            }
            throw new java.lang.IllegalArgumentException("name cannot be null or empty.");
        }
        else if (entries.containsKey(name))
        {
            throw new java.lang.IllegalArgumentException("name [" + name + "] already in collection.");
        }
    }

    /**
     * Either name may be null or empty and is then skipped, so renaming from empty only adds and
     * renaming to empty only removes; newName replaces any existing entry.
     */
    public final void rename(final T variable, final String oldName, final String newName)
    {
        if (!NetworkUtils.isNullOrEmpty(oldName))
        {
            entries.remove(oldName);
        }

        if (!NetworkUtils.isNullOrEmpty(newName))
        {
            entries.put(newName, variable);
        }
    }

    public final void add(final String name, final T variable, final boolean nullable)
    {
        if (NetworkUtils.isNullOrEmpty(name))
        {
            if (nullable)
            {
                return;
            }
            throw new java.lang.IllegalArgumentException("Name cannot be null or empty.");
        }
        entries.put(name, variable);
    }

    /**
     * A null or empty name is ignored, while an unknown name throws.
     */
    public final void remove(final String name)
    {
        if (NetworkUtils.isNullOrEmpty(name))
        {
            return;
        }
        // Map.remove returns the old value, so a name stored with a null item also throws here.
        if (entries.remove(name) == null)
        {
            throw new java.lang.IllegalArgumentException("name not found.");
        }
    }

    public final T get(final String name)
    {
        T result;
        // Null comes back both for an unknown name and for one mapped to null.
        if ((result = entries.get(name)) != null)
        {
            return result;
        }
        return null;
    }

}
