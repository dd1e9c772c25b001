/*
 * Expression node that passes only its model to TypedExpression and sends visitors to their
 * overload for this type.
 */
package com.selreto;

final class VisitableNode extends TypedExpression
{

    VisitableNode(final Model model, final BoundValue boundValue, final Scope scope)
    {
        super(model);
    }

    @Override
    public final <TResult> TResult accept(final ExpressionVisitor<TResult> visitor)
    {
        return visitor.visit(this);
    }

}
