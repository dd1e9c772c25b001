/*
 * A typed expression node holding left and right operand graph nodes, whose accept dispatches to
 * the visitor overload for this type.
 */
package com.selreto;

final class BinaryExpression extends TypedExpression {

    final GraphNode left, right;

    BinaryExpression(final Model model,final GraphNode left,final GraphNode right) {
        super(model);
        this.left = left;
        this.right = right;
    }

    @Override
    public final <TResult> TResult accept(final ExpressionVisitor<TResult> visitor) {
        return visitor.accept(this);
    }
}
