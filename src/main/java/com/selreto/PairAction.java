/*
 * Callback that takes two arguments of independent types and returns nothing.
 */
package com.selreto;

interface PairAction<T1,T2> {

    public void accept(T1 arg1,T2 arg2);
}
