/*
 * Expression node pairing a source expression with a predicate scope; its accept hands it to the
 * visitor's overload for this type.
 */
package com.selreto;

final class FilterNode extends ExpressionNode
{
    final ExpressionNode source;
    final Scope predicate;

    FilterNode(Model model, ExpressionNode source, Scope predicate)
    {
        super(model);
        this.source = source;
        this.predicate = predicate;
    }
    
    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
    {
        return visitor.visit(this);
    }

}
