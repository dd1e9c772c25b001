/*
 * PrimaryNode that keeps one target expression; accept sends visitors to visitReturn rather than
 * to a call-specific method.
 */
package com.selreto.inference;

final class CallNode extends PrimaryNode
    {
        final BaseExpression target;

        CallNode(TokenKind kind, Expression keyword, BaseExpression target, Expression semicolon)
        {
            super(kind);
            this.target = target;
        }

        @Override
        public <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
        {
            return visitor.visitReturn(this);
        }

        
    }
