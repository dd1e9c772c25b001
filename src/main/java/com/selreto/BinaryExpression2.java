/*
 * Expression node with left and right Scope operands plus a GraphNode and a ContextItem, all in
 * final fields; the Model type goes to AbstractExpression, and accept hands this node to the
 * visitor's matching overload.
 */
package com.selreto;

final class BinaryExpression2 extends AbstractExpression {

    final Scope left;
    final Scope right;

    final GraphNode domain;
    final ContextItem scale;

    BinaryExpression2(Model type,
                      Scope left,
                      Scope right,
                      GraphNode domain,
                      ContextItem scale,
                      Scope rightOperator) {
        super(type);
        this.left = left;
        this.right = right;
        this.domain = domain;
        this.scale = scale;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.accept(this);
    }

}
