/*
 * Operator expression node that passes only its token kind upward and sends every visitor to its
 * unsupported-syntax visit.
 */
package com.selreto.inference;

final class VisitableGraphLeaf extends OperatorNode {

    VisitableGraphLeaf (TokenKind tokenKind, Expression left, Expression right) {
        super(tokenKind);
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visitUnsupportedSyntax(this);
    }
}
