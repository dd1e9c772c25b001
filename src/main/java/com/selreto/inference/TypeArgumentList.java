/*
 * The type arguments of a generic name, between less-than and greater-than tokens; outside the
 * supported language, so visitors refuse it.
 */
package com.selreto.inference;

final class TypeArgumentList extends ExpressionBase2 {
    TypeArgumentList(TokenKind kind, Expression lessThanToken, Condition arguments, Expression greaterThanToken) {
        super(kind);
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visitUnsupportedSyntax(this);
    }
}
