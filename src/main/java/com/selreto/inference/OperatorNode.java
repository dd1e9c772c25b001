/*
 * Abstract ExpressionBase2 subtype that only passes its token kind up.
 */
package com.selreto.inference;

abstract class OperatorNode extends ExpressionBase2
    {
        OperatorNode(TokenKind kind)
        {
            super(kind);
        }


    }
