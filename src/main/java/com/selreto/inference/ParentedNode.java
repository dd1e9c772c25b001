/*
 * Expression node that keeps only its operator token and dispatches any visitor to
 * visitUnsupportedSyntax, returning the visitor's result.
 */
package com.selreto.inference;

final class ParentedNode extends BaseExpression {
    ParentedNode(final TokenKind operator, final BaseExpression left, final SequenceExpression right) {
        super(operator);
    }

    @Override
    public final <TResult> TResult accept(final ExpressionVisitor<TResult> visitor) {
        return visitor.visitUnsupportedSyntax(this);
    }
}
