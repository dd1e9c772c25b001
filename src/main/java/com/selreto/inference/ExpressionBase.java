/*
 * Abstract PatternLeaf base whose subclasses supply the wrapped Expression.
 */
package com.selreto.inference;

abstract class ExpressionBase extends PatternLeaf
    {
        ExpressionBase(TokenKind kind)
        {
            super(kind);
        }

		public abstract Expression getExpression();
    }
