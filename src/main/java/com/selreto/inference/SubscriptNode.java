package com.selreto.inference;

final class SubscriptNode extends PrimaryNode
    {
        final BaseExpression target;
        final Condition key;

        SubscriptNode(TokenKind kind, Expression t, Expression l, BaseExpression tc, Expression lb, Expression ll, Condition a, Expression rb)
        {
            super(kind);
            this.target = tc;
            this.key = a;
        }

        @Override
        public <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
        {
            return visitor.visitSwitch(this);
        }
    }
