/*
 * Expression node that passes only its token kind upward and sends every visitor to its
 * unsupported-syntax visit.
 */
package com.selreto.inference;

final class VisitableGraphNode extends BaseExpression {

    VisitableGraphNode(TokenKind tokenKind, PatternRoot root, Literal literal) {
        super(tokenKind);
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visitUnsupportedSyntax(this);

    }
}
