/*
 * Expression node holding a source condition, which getSourceList wraps in a Chain inside a new
 * NodeList2 of ReferenceNode on each call; visitors treat it as unsupported syntax.
 */
package com.selreto.inference;

final class SequenceExpression extends BaseExpression2 {

    private Condition source;

    SequenceExpression(TokenKind kind, Expression token1, Condition source, Expression token2) {
        super(kind);

        this.source = source;
    }

    public final NodeList2<ReferenceNode> getSourceList() {
        return new NodeList2<ReferenceNode>(new Chain<ReferenceNode>(source));
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visitUnsupportedSyntax(this);
    }
}
