/*
 * Abstract pattern type that only forwards its token kind to PatternRoot.
 */
package com.selreto.inference;

abstract class PatternLeaf extends PatternRoot
{
    PatternLeaf(TokenKind kind)
    {
        super(kind);
    }
}
