/*
 * Node that keeps one target expression, taken from the constructor's expression argument.
 */
package com.selreto.inference;

final class ReferenceNode extends ExpressionBase2
    {
        final BaseExpression target;

        ReferenceNode(TokenKind kind, Context nameColon, Expression refOrOutKeyword, BaseExpression expression)
        {
            super(kind);
            this.target = expression;
        }

        @Override
        public <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
        {
            // Visitors receive this node as unsupported syntax through this dispatch.
            return visitor.visitUnsupportedSyntax(this);
        }

        
    }
