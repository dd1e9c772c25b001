/*
 * Compiled expression node whose accept method routes to visitListNode, so each visitor handles it
 * with its own list-node method.
 */
package com.selreto;

final class ListNode extends CompiledExpression {

    ListNode(Model m, Scope parent, GraphNode item, Scope context) {
        super(m);
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visitListNode(this);
    }

}
