/*
 * Mutable box holding one value in a public, directly assigned field.
 */
package com.selreto.statistics;

final class Holder<T1> {
    public T1 value;
}
