package com.selreto.inference;

final class CallNode extends PrimaryNode
    {
        final BaseExpression target;

        CallNode(TokenKind kind, Expression t, BaseExpression tc, Expression ac)
        {
            super(kind);
            this.target = tc;
        }

        @Override
        public <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
        {
            return visitor.visitReturn(this);
        }

        
    }
