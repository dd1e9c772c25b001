/*
 * The three kinds of link move; copyValues returns a new clone of values() on every call.
 */
package com.selreto.learning.structure;

enum MoveType
{
    ADD,
    REMOVE,
    REVERSE;

    public static MoveType[] copyValues()
    {
        return values().clone();
    }
}
