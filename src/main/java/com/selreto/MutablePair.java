/*
 * Two public mutable fields, both null until the caller assigns them.
 */
package com.selreto;

final class MutablePair<T1, T2>
{
    public T1 first;
    public T2 second;
}
