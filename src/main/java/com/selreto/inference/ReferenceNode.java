package com.selreto.inference;

final class ReferenceNode extends ExpressionBase2
    {
        final BaseExpression target;

        ReferenceNode(TokenKind kind, Context c, Expression t, BaseExpression tc)
        {
            super(kind);
            this.target = tc;
        }

        @Override
        public <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
        {
            return visitor.visitUnsupportedSyntax(this);
        }

        
    }
