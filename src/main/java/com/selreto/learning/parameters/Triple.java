/*
 * A mutable container with three public fields and no equality or hashing logic.
 */
package com.selreto.learning.parameters;

final class Triple<T1, T2, T3>
{
   public T1 first;
   public T2 second;
   public T3 third;
   

}
