/*
 * Expression node that keeps the source expression passed in and dispatches to the visitor's
 * overload for this type; only the model and source are kept.
 */
package com.selreto;

/**
 * Expression node representing the original source.
 */
final class SourceNode extends AbstractExpression
{
    final ExpressionNode source;
    
    SourceNode(Model model, Scope current, ExpressionNode source, Scope scope)
    {
        super(model);
        this.source = source;        
    }
    
    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
    {
        return visitor.visit(this);
    }
}
