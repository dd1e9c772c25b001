/*
 * Immutable pair of doubles.
 */
package com.selreto.learning.structure;

/**
 * Holds two doubles set once by the constructor and read back through getters; with final fields
 * and no setters, a pair never changes.
 */
final class DoublePair {

    private final double first;
    private final double second;

    public DoublePair(double first, double second) {
        this.first = first;
        this.second = second;
    }

    public double getFirst() {
        return this.first;
    }

    public double getSecond() {
        return this.second;
    }
}
