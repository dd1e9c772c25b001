/*
 * Expression node pairing a body expression with a node-reference condition, both kept as given,
 * and dispatched to the visitor's invocation handler when visited.
 */
package com.selreto;

final class BoundStatementWrapper extends ExpressionNode {

    final ExpressionNode body;
    final NodeReferenceNode condition;

    BoundStatementWrapper(Model model, ExpressionNode body, NodeReferenceNode condition) {
        super(model);
        this.body = body;
        this.condition = condition;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visitInvocation(this);
    }
}
