/*
 * Abstract base for statement nodes that only hands its model to TypedExpression.
 */
package com.selreto;

abstract class AbstractStatement extends TypedExpression {
    AbstractStatement(final Model model) {
        super(model);
    }
}
