/*
 * Expression node that stores only its token kind and reports itself to visitors as unsupported
 * syntax.
 */
package com.selreto.inference;

final class MappingExpression extends BaseExpression {

    MappingExpression(TokenKind kind, BaseExpression source, Expression token, BaseExpression result) {
        super(kind);
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visitUnsupportedSyntax(this);
    }
}
