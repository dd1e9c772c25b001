/*
 * Base for visitable expressions: the dimension comes from the model, and describe formats that
 * dimension.
 */
package com.selreto;

abstract class TypedExpression extends GraphNode {

    TypedExpression(Model model) {
        super(model.getDimension());
    }

    public abstract <TResult> TResult accept(ExpressionVisitor<TResult> visitor);

    public final String describe() {
        return Dimensions.of(getDimension()).toString();
    }
}
