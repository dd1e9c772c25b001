/*
 * Pairs a name with an integer index, both set in the constructor and read only through getters.
 */
package com.selreto;

final class NameIndex {

    public NameIndex(String name, int index, boolean ignoreCase) {
        this.name = name;
        this.index = index;
    }

    private String name;
    public final String getName() {
        return this.name;
    }

    private int index;
    public final int getIndex() {
        return this.index;
    }

}
