/*
 * Identifier token whose stored name serves as its name, its value and its text.
 */
package com.selreto.inference;

class IdentifierToken extends Expression
    {
        private String name;

        IdentifierToken(String name)
        {
            super(TokenKind.IDENTIFIER_TOKEN);
            this.name=name;
        }

        public final String getName()
        {
            return name;
        }

        @Override
        public Object getValue()
        {
            return name;
        }

        @Override
        public String getText()
        {
            return name;
        }
    }
