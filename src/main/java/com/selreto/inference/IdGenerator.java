/*
 * Hands out ids made of a random UUID, fixed for each instance, then an underscore and a counter
 * that starts at 1.
 */
package com.selreto.inference;

import java.util.UUID;

public final class IdGenerator
{
    private String prefix;

    {
        prefix = UUID.randomUUID().toString();
    }

    private int count;

    public final String next()
    {
        count++;

        return prefix + '_' + count;
    }
}
