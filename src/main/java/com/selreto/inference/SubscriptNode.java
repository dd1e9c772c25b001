/*
 * PrimaryNode that keeps a target expression and a key Condition, taken from the constructor's
 * expression and sections arguments. accept sends visitors to visitSwitch.
 */
package com.selreto.inference;

final class SubscriptNode extends PrimaryNode
    {
        final BaseExpression target;
        final Condition key;

        SubscriptNode(TokenKind kind, Expression switchKeyword, Expression openParenToken, BaseExpression expression, Expression closeParenToken, Expression openBraceToken, Condition sections, Expression closeBraceToken)
        {
            super(kind);
            this.target = expression;
            this.key = sections;
        }

        @Override
        public <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
        {
            return visitor.visitSwitch(this);
        }
    }
