/*
 * Pair of public mutable fields, both set by the constructor.
 */
package com.selreto;

final class ValuePair<T1, T2>
{
    public T1 first;
    public T2 second;
    
    public ValuePair(T1 first, T2 second)
    {
        this.first = first;
        this.second = second;
    }

}
