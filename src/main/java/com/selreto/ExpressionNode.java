/*
 * Abstract base for expression nodes that only passes the model up to TypedExpression.
 */
package com.selreto;

abstract class ExpressionNode extends TypedExpression {
    ExpressionNode(Model model) {
        super(model);
    }
}
