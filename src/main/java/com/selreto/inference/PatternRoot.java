package com.selreto.inference;

/**
 * Abstract base for pattern nodes that passes the token kind to BaseExpression.
 */
abstract class PatternRoot extends BaseExpression
{
    PatternRoot(TokenKind nodeType)
    {
        super(nodeType);
    }
}
