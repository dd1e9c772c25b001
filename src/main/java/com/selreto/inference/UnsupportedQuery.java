/*
 * Unsupported-syntax node of a given kind that can hold a literal query.
 */
package com.selreto.inference;

final class UnsupportedQuery extends UnsupportedPatternSyntax
{
    Literal query;

    UnsupportedQuery(TokenKind kind)
    {
        super(kind);
    }
}
