/*
 * Abstract expression base that only forwards its token kind to ExpressionBase2.
 */
package com.selreto.inference;

abstract class BaseExpression extends ExpressionBase2
{
    BaseExpression(TokenKind kind)
    {
        super(kind);
    }
}
