/*
 * The this keyword used as an expression; outside the supported language, so visitors refuse it.
 */
package com.selreto.inference;

final class ThisExpression extends BaseExpression {
    ThisExpression(TokenKind kind, Expression token) {
        super(kind);
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visitUnsupportedSyntax(this);
    }
}
