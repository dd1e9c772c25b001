/*
 * Symbol that returns the fixed name given at construction.
 */
package com.selreto.inference;

final class NamedValue implements Symbol {

    private String name;

    @Override
    public final String getName() { return this.name; }

    public NamedValue(String name) {
        this.name = name;
    }

}
