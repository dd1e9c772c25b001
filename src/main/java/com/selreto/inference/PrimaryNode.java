/*
 * Abstract ExpressionBase2 subtype, extended by CallNode and SubscriptNode, that only passes its
 * token kind up.
 */
package com.selreto.inference;

abstract class PrimaryNode extends ExpressionBase2
    {
        PrimaryNode(TokenKind kind)
        {
            super(kind);
        }


    }
