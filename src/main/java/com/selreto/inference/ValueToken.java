/*
 * A token that keeps its own text and typed value instead of the shared per-kind text, and
 * overrides getText, getValue and getValueText to return them; getValueText needs a non-null
 * value.
 */
package com.selreto.inference;

final class ValueToken<T> extends Expression {


    private String text;
    private T value;

    ValueToken(TokenKind kind, String text, T value) {
        super(kind);
        this.text = text;
        this.value = value;
    }


    @Override
    public final String getText() {
        return this.text;
    }

    @Override
    public final Object getValue() {
        return this.value;
    }


    @Override
    public final String getValueText() {
        return this.value.toString();
    }
}
