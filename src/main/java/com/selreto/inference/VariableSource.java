/*
 * Expression node holding a Condition source. createQuery wraps that source in a Chain inside a
 * new NodeList2, and accept dispatches to the visitor's visitUnsupportedSyntax method.
 */
package com.selreto.inference;

final class VariableSource extends BaseExpression2 {

    private Condition source;

    VariableSource(TokenKind nodeKind, Expression text, Condition source, Expression splitBy) {
        super(nodeKind);
        this.source = source;
    }

    public final NodeList2<ReferenceNode> createQuery() {
        Chain chained = new Chain<>(source);
        return new NodeList2<>(chained);
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visitUnsupportedSyntax(this);
    }

}
