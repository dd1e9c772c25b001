/*
 * Mutable holder of four typed values in public fields, with no behaviour.
 */
package com.selreto.data;

/**
    /// Helper class to group objects.
   */
final
class Tuple4<T1,T2,T3,T4>
{
    public T1 first;
    public T2 second;
    public T3 third;
    public T4 fourth;
}
