package com.selreto.learning.structure;

/**
 * Simple pair of values.
 *
 * @param <T1> type of first value
 * @param <T2> type of second value
 */
final class Pair<T1, T2> {

    public T1 first;
    public T2 second;
}
