/*
 * Abstract ExpressionNode subtype whose constructor only forwards its Model to the superclass.
 */
package com.selreto;

abstract class BaseNode extends ExpressionNode {

    BaseNode(Model m) {
        super(m);
    }
}
