/*
 * Map keyed by an unordered pair of (index, time) end points, so put(a, at, b, bt, v) is found by
 * both get(a, at, b, bt) and get(b, bt, a, at). A time may be null (contemporal). Indices run from
 * 0 to maxIndex - 1.
 */
package com.selreto.learning.structure;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

final class PairKeyedMap<V> {

    private final int maxIndex;
    private final Map<Key, V> map = new HashMap<Key, V>();

    public PairKeyedMap(int maxIndex) {
        if (maxIndex < 0) {
            throw new IllegalArgumentException("maxIndex");
        }
        this.maxIndex = maxIndex;
    }

    public void put(int a, Integer at, int b, Integer bt, V value) {
        this.map.put(key(a, at, b, bt), value);
    }

    public V get(int a, Integer at, int b, Integer bt) {
        return this.map.get(key(a, at, b, bt));
    }

    private Key key(int a, Integer at, int b, Integer bt) {
        if (a < 0 || a >= this.maxIndex) {
            throw new IndexOutOfBoundsException("a");
        }
        if (b < 0 || b >= this.maxIndex) {
            throw new IndexOutOfBoundsException("b");
        }
        // order the end points so that (a, at, b, bt) and (b, bt, a, at) give the same key
        if (a > b || (a == b && compareTimes(at, bt) > 0)) {
            return new Key(b, bt, a, at);
        }
        return new Key(a, at, b, bt);
    }

    private static int compareTimes(Integer t1, Integer t2) {
        if (t1 == null) {
            return t2 == null ? 0 : -1;
        }
        return t2 == null ? 1 : Integer.compare(t1, t2);
    }

    private static final class Key {
        private final int a;
        private final Integer at;
        private final int b;
        private final Integer bt;

        Key(int a, Integer at, int b, Integer bt) {
            this.a = a;
            this.at = at;
            this.b = b;
            this.bt = bt;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Key)) {
                return false;
            }
            Key k = (Key) o;
            return this.a == k.a && this.b == k.b && Objects.equals(this.at, k.at) && Objects.equals(this.bt, k.bt);
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.a, this.at, this.b, this.bt);
        }
    }
}
