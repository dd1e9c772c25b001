/*
 * Base for visitable expression nodes that store the raw value of their token kind as the
 * condition's dimension and turn it back into a kind name.
 */
package com.selreto.inference;

abstract class ExpressionBase2 extends Condition {
    ExpressionBase2(TokenKind kind) {
        super(kind.getValue());
    }

    public final String describe() {
        return TokenKinds.fromRawKind(getDimension()).toString();
    }

    public abstract <TResult> TResult accept(ExpressionVisitor<TResult> visitor);
}
