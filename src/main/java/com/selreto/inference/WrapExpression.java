/*
 * Operator node wrapping one body expression between two dropped tokens, dispatched to
 * visitCaseLabel.
 */
package com.selreto.inference;

final class WrapExpression extends OperatorNode {

    final BaseExpression body;

    WrapExpression(TokenKind kind, Expression token, BaseExpression body, Expression token2) {
        super(kind);
        this.body = body;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visitCaseLabel(this);
    }
}
