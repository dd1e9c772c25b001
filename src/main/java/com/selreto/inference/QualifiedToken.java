/*
 * IdentifierToken that overrides the token kind and reports valueText as both its text and its
 * value. getName still returns the text passed to the superclass.
 */
package com.selreto.inference;

final class QualifiedToken extends IdentifierToken
    {
        private TokenKind kind;

        private String text;

        QualifiedToken(TokenKind kind, String text, String valueText)
        {
            super(text);
            this.kind = kind;
            this.text = valueText;
        }

        @Override
        public final TokenKind getKind()
        {
            return kind;
        }

        @Override
        public final String getText()
        {
            return text;
        }

        @Override
        public final Object getValue()
        {
            return text;
        }

    }
