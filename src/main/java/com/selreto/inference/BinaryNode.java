/*
 * Binary node that keeps a left and a right Condition operand along with its token kind; accept
 * sends visitors to visitStatements.
 */
package com.selreto.inference;

final class BinaryNode extends ExpressionBase2
    {
        final Condition left;
        final Condition right;

        BinaryNode(TokenKind kind, Condition left, Condition right)
        {
            super(kind);
            this.left = left;
            this.right = right;
        }

        @Override
        public <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
        {
            return visitor.visitStatements(this);
        }

    }
