/*
 * Abstract expression node that only passes its token kind upward.
 */
package com.selreto.inference;

abstract class BaseExpression2 extends ExpressionBase2 {

    BaseExpression2(TokenKind kind) {
        super(kind);
    }
}
