package com.selreto.inference;

/**
 * Three arg lambda representing a consumer.
 */
interface TriConsumer<T1,T2,T3> {
    public void accept(T1 t, T2 u, T3 v);
}
