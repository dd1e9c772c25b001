/*
 * Abstract base for literal expression nodes that carries only the token kind.
 */
package com.selreto.inference;

abstract class Literal extends ExpressionBase2
{
    Literal(TokenKind nodeType)
    {
        super(nodeType);
    }
}
