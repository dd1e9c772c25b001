/*
 * Value key of three public int indices: equals compares all three fields and hashCode sums them,
 * so triples equal under equals always share a hash code and can key hash-based collections.
 */
package com.selreto;

final class TripleIndex {

    public int firstIndex;
    public int secondIndex;
    public int thirdIndex;

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof TripleIndex)) {
            return false;
        }
        TripleIndex other = (TripleIndex)obj;
        if (firstIndex != other.firstIndex) {
            return false;
        }
        if (secondIndex != other.secondIndex) {
            return false;
        }
        if (thirdIndex != other.thirdIndex) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return firstIndex + secondIndex + thirdIndex;
    }

}
