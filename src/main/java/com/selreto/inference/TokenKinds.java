/*
 * Conversions to TokenKind: of returns the kind it is given, fromRawKind turns a node's stored
 * dimension back into its kind.
 */
package com.selreto.inference;

final class TokenKinds {

    private TokenKinds() {
    }

    static TokenKind of(TokenKind kind) {
        return kind;
    }

    static TokenKind fromRawKind(int value) {
        return TokenKind.fromValue(value);
    }
}
