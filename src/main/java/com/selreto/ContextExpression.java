/*
 * Expression node that holds a context item, an operand, a nested expression, and one graph node
 * on each side. The scopes passed to the constructor are not stored. The left and right nodes are
 * reached only through the list getters, and visitors reach the node through accept.
 */
package com.selreto;

final class ContextExpression extends AbstractExpression {

    ContextExpression(Model model, Scope scopeStart, Scope scopeEnd, ContextItem context, GraphNode left, Scope leftScope, ExpressionNode operand, Scope expectation, GraphNode right, Scope scopeEnd1, AbstractExpression expression) {
        super(model);
        this.contextItem = context;
        this.left = left;
        this.operand = operand;
        this.right = right;
        this.expression = expression;
    }

    final ContextItem contextItem;
    private GraphNode left;
    private GraphNode right;

    final ExpressionNode operand;
    final AbstractExpression expression;

    /**
     * Each call wraps the left node in a new ExpressionArgs and NodeList, so two calls never
     * return the same list object.
     */
    public final NodeList<ExpressionNode> getLeftList() {
        return new NodeList<ExpressionNode>(new ExpressionArgs<>(this.left));
    }

    public final NodeList<ExpressionNode> getRightList() {
        return new NodeList<ExpressionNode>(new ExpressionArgs<>(this.right));
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }
}
