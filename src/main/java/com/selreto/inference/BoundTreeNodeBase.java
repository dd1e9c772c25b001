/*
 * Abstract expression base that only passes its token kind up to the base expression, adding no
 * state.
 */
package com.selreto.inference;

abstract class BoundTreeNodeBase extends BaseExpression {

    BoundTreeNodeBase(final TokenKind kind) {
        super(kind);
    }
}
