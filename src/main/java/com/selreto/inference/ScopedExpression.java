/*
 * Node that keeps only the condition between its two tokens and sends visitors to visitBlock.
 */
package com.selreto.inference;

final class ScopedExpression extends PrimaryNode {

    final Condition key;

    ScopedExpression(TokenKind kind, Expression token, Condition key, Expression token2) {
        super(kind);

        this.key = key;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visitBlock(this);
    }
}
