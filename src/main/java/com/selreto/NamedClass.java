/*
 * Pairs a name with a raw Class reference, both set at construction and read through getters.
 */
package com.selreto;

final class NamedClass implements Named {

    private String name;
    private Class type;

    public NamedClass(String name, Class type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public final String getName() {
        return name;
    }

    public final Class getType() {
        return type;
    }
}
