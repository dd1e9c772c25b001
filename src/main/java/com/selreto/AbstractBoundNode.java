package com.selreto;

/**
 * Bound node within an expression.
 *
 */
abstract class AbstractBoundNode extends ExpressionNode {

    AbstractBoundNode(Model model)  {
        super(model);
    }
}
