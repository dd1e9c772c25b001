/*
 * A Scope built with the IDENTIFIER_TOKEN model whose name also serves as its value and text;
 * subclasses may override value and text but not the name.
 */
package com.selreto;

class IdentifierToken extends Scope {
    private String name;

    IdentifierToken(final String name)
    {
        super(Model.IDENTIFIER_TOKEN);
        this.name = name;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public Object getValue() {
        return name;
    }

    @Override
    public String getText() {
        return this.name;
    }
}
