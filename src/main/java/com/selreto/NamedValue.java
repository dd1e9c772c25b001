/*
 * Named implementation that returns the name its constructor received.
 */
package com.selreto;

final class NamedValue implements Named {

    private String name;

    public NamedValue(String name, Named context) {
        this.name = name;
    }

    @Override
    public final String getName() {
        return this.name;
    }


}
