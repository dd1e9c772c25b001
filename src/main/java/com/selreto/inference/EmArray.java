/*
 * Holds a DistributionList2 array sized by the constructor.
 */
package com.selreto.inference;

final class EmArray {

    public EmArray(int capacity) {
        items = new DistributionList2[capacity];
    }

    /**
     * The constructor runs after this initializer and replaces the 10-slot array.
     */
    public DistributionList2[] items = new DistributionList2[10];
}
