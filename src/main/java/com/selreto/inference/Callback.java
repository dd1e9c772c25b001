/*
 * Single-argument callback with no result, used to pass values back.
 */
package com.selreto.inference;

interface Callback<T1> {
    void invoke(T1 arg1);
}
