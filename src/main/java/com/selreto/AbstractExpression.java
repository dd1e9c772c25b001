/*
 * Abstract base for expression nodes that only hands its model to TypedExpression.
 */
package com.selreto;

abstract class AbstractExpression extends TypedExpression {
    AbstractExpression(final Model model) {
        super(model);
    }
}
