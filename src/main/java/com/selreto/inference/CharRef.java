/*
 * Single mutable holder, so a callee can pass a value back.
 */
package com.selreto.inference;

final class CharRef<T> {
    public T value;

    public CharRef(T value) {
        this.value = value;
    }

}
