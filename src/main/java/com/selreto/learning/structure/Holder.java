/*
 * Mutable single-value box with a public field of type T1.
 */
package com.selreto.learning.structure;

final class Holder<T1> {
    public T1 value;
    
}
