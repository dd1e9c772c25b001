/*
 * Pattern node that keeps only its token kind and sends visitors to the generic visit.
 */
package com.selreto.inference;

final class JoinExpression extends PatternRoot {
    JoinExpression(TokenKind kind, PatternRoot source, Condition body) {
        super(kind);
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }
}
