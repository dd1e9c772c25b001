/*
 * Literal node that sends visitors to the visit overload taking a LeafNode.
 */
package com.selreto.inference;

final class LeafNode extends Literal
    {
        LeafNode(TokenKind kind, Expression expression)
        {
            super(kind);
        }

        @Override
        public <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
        {
            return visitor.visit(this);
        }

    
    }
