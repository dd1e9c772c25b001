/*
 * An identifier token whose model, text and value come from its own constructor arguments, while
 * the name still goes to IdentifierToken.
 */
package com.selreto;

final class AliasedIdentifier extends IdentifierToken {
    private Model token;
    private String text;

    AliasedIdentifier(final Model token,final String name,final String text) {
        super(name);
        this.token = token;
        this.text = text;
    }

    @Override
    public final Model getModel() {
        return token;
    }
    @Override
    public final String getText() {
        return text;
    }
    /**
     * The value is the given text, not the name that the base class would return.
     */
    @Override
    public final Object getValue() {
        return text;
    }
}
