/*
 * Lexer of the expression language. Each getSource call skips white space and comments and
 * returns the next token: keywords and punctuation as the shared fixed-text tokens, identifiers
 * with their text, and numeric, string and character literals with their text and value. At the
 * end of the text every call returns the END_OF_FILE_TOKEN token. A character that starts no
 * token, or a malformed literal, raises ExpressionException.
 */
package com.selreto.inference;

import com.selreto.ExpressionException;

/**
 * Turns expression text into tokens for an {@link ExpressionParser}.
 */
public final class CharSource extends EntryBuffer implements Sourced {

    private final KeywordLookup keywords = new KeywordLookup();

    /**
     * Creates a lexer over the given text.
     * @param text The expression text.
     */
    public CharSource(String text) {
        super(text);
    }

    @Override
    public Expression getSource() {
        skipTrivia();
        store.setMark();
        if (store.isAtEnd()) {
            return Expression.fromKind(TokenKind.END_OF_FILE_TOKEN);
        }
        char ch = store.peek();
        if (IdentifierChars.isIdentifierStart(ch)) {
            return scanIdentifier();
        }
        if (isDigit(ch) || (ch == '.' && isDigit(store.peekAhead(1)))) {
            return scanNumber();
        }
        if (ch == '"') {
            return scanString();
        }
        if (ch == '@' && store.peekAhead(1) == '"') {
            return scanVerbatimString();
        }
        if (ch == '\'') {
            return scanCharacter();
        }
        return scanPunctuation(ch);
    }

    private static boolean isDigit(char ch) {
        return ch >= '0' && ch <= '9';
    }

    // white space, new lines, // and /* */ comments
    private void skipTrivia() {
        while (!store.isAtEnd()) {
            char ch = store.peek();
            if (EvidenceScope.isJavaSpace(ch) || EvidenceScope.isLineTerminator(ch)) {
                store.advance();
            } else if (ch == '/' && store.peekAhead(1) == '/') {
                while (!store.isAtEnd() && !EvidenceScope.isLineTerminator(store.peek())) {
                    store.advance();
                }
            } else if (ch == '/' && store.peekAhead(1) == '*') {
                store.skip(2);
                while (!(store.peek() == '*' && store.peekAhead(1) == '/')) {
                    if (store.isAtEnd()) {
                        throw new ExpressionException("End-of-file found, '*/' expected.");
                    }
                    store.advance();
                }
                store.skip(2);
            } else {
                return;
            }
        }
    }

    private Expression scanIdentifier() {
        while (IdentifierChars.isIdentifierPart(store.peek())) {
            store.advance();
        }
        String text = store.getMarkedText();
        CharRef<TokenKind> kind = new CharRef<TokenKind>(TokenKind.NONE);
        if (keywords.isKeyword(text, kind)) {
            return Expression.fromKind(kind.value);
        }
        return Expression.createIdentifier(text);
    }

    private void scanDigits() {
        while (isDigit(store.peek())) {
            store.advance();
        }
    }

    // decimal and hexadecimal integers, reals with fraction and exponent, f/d suffixes
    private Expression scanNumber() {
        Object value;
        if (store.peek() == '0' && (store.peekAhead(1) == 'x' || store.peekAhead(1) == 'X')) {
            store.skip(2);
            while (EvidenceScope.hexDigit(store.peek())) {
                store.advance();
            }
            String digits = store.getMarkedText().substring(2);
            value = parseInteger(digits, 16);
        } else {
            boolean real = false;
            scanDigits();
            if (store.peek() == '.' && isDigit(store.peekAhead(1))) {
                real = true;
                store.advance();
                scanDigits();
            }
            char e = store.peek();
            if (e == 'e' || e == 'E') {
                char next = store.peekAhead(1);
                if (isDigit(next) || ((next == '+' || next == '-') && isDigit(store.peekAhead(2)))) {
                    real = true;
                    store.skip(isDigit(next) ? 1 : 2);
                    scanDigits();
                }
            }
            String digits = store.getMarkedText();
            char suffix = store.peek();
            if (suffix == 'f' || suffix == 'F') {
                store.advance();
                value = Float.parseFloat(digits);
            } else if (suffix == 'd' || suffix == 'D') {
                store.advance();
                value = Double.parseDouble(digits);
            } else if (real) {
                value = Double.parseDouble(digits);
            } else {
                value = parseInteger(digits, 10);
            }
        }
        if (IdentifierChars.isIdentifierPart(store.peek())) {
            throw new ExpressionException("Invalid numeric literal [" + store.getMarkedText() + store.peek() + "].");
        }
        return Expression.createWithValue(TokenKind.NUMERIC_LITERAL_TOKEN, store.getMarkedText(), value);
    }

    private static Integer parseInteger(String digits, int radix) {
        try {
            return Integer.parseInt(digits, radix);
        } catch (NumberFormatException e) {
            throw new ExpressionException("Integral constant [" + digits + "] is not a valid int.");
        }
    }

    private Expression scanString() {
        store.advance();
        StringBuilder value = new StringBuilder();
        while (store.peek() != '"') {
            if (store.isAtEnd() || EvidenceScope.isLineTerminator(store.peek())) {
                throw new ExpressionException("Newline in constant.");
            }
            scanCharacterOrEscape(value);
        }
        store.advance();
        return Expression.createWithValue(TokenKind.STRING_LITERAL_TOKEN, store.getMarkedText(), value.toString());
    }

    // @"..." where "" stands for one quote and no escapes apply
    private Expression scanVerbatimString() {
        store.skip(2);
        StringBuilder value = new StringBuilder();
        while (true) {
            if (store.isAtEnd()) {
                throw new ExpressionException("Newline in constant.");
            }
            char ch = store.read();
            if (ch == '"') {
                if (store.peek() != '"') {
                    break;
                }
                store.advance();
            }
            value.append(ch);
        }
        return Expression.createWithValue(TokenKind.STRING_LITERAL_TOKEN, store.getMarkedText(), value.toString());
    }

    private Expression scanCharacter() {
        store.advance();
        StringBuilder value = new StringBuilder();
        if (store.peek() != '\'' && !store.isAtEnd() && !EvidenceScope.isLineTerminator(store.peek())) {
            scanCharacterOrEscape(value);
        }
        if (value.length() != 1 || store.peek() != '\'') {
            throw new ExpressionException("Invalid character literal.");
        }
        store.advance();
        return Expression.createWithValue(TokenKind.CHARACTER_LITERAL_TOKEN, store.getMarkedText(), value.charAt(0));
    }

    // one character of a string or character literal, or one escape sequence
    private void scanCharacterOrEscape(StringBuilder value) {
        char ch = store.peek();
        if (ch != '\\') {
            value.append(ch);
            store.advance();
            return;
        }
        char kind = store.peekAhead(1);
        if (kind == 'u' || kind == 'U') {
            CharState<Character, ParseError> state = new CharState<Character, ParseError>('\uFFFF', null);
            char c = store.readCharWithState(state);
            if (state.error != null) {
                throw new ExpressionException("Unrecognized escape sequence.");
            }
            value.append(c);
            if (state.value != '\uFFFF') {
                value.append(state.value.charValue());
            }
            return;
        }
        store.skip(2);
        switch (kind) {
            case '\'' : value.append('\''); break;
            case '"' : value.append('"'); break;
            case '\\' : value.append('\\'); break;
            case '0' : value.append('\0'); break;
            case 'a' : value.append('\u0007'); break;
            case 'b' : value.append('\b'); break;
            case 'f' : value.append('\f'); break;
            case 'n' : value.append('\n'); break;
            case 'r' : value.append('\r'); break;
            case 't' : value.append('\t'); break;
            case 'v' : value.append('\u000B'); break;
            case 'x' : {
                int code = 0;
                int count = 0;
                while (count < 4 && EvidenceScope.hexDigit(store.peek())) {
                    code = (code << 4) + EvidenceScope.hexValue(store.read());
                    count++;
                }
                if (count == 0) {
                    throw new ExpressionException("Unrecognized escape sequence.");
                }
                value.append((char) code);
                break;
            }
            default :
                throw new ExpressionException("Unrecognized escape sequence.");
        }
    }

    // true (and consumes it) when the next character is ch
    private boolean next(char ch) {
        if (store.peek() == ch) {
            store.advance();
            return true;
        }
        return false;
    }

    private Expression scanPunctuation(char ch) {
        store.advance();
        TokenKind kind;
        switch (ch) {
            case '~' : kind = TokenKind.TILDE_TOKEN; break;
            case '!' : kind = next('=') ? TokenKind.EXCLAMATION_EQUALS_TOKEN : TokenKind.EXCLAMATION_TOKEN; break;
            case '$' : kind = TokenKind.DOLLAR_TOKEN; break;
            case '%' : kind = next('=') ? TokenKind.PERCENT_EQUALS_TOKEN : TokenKind.PERCENT_TOKEN; break;
            case '^' : kind = next('=') ? TokenKind.CARET_EQUALS_TOKEN : TokenKind.CARET_TOKEN; break;
            case '&' :
                kind = next('&') ? TokenKind.AMPERSAND_AMPERSAND_TOKEN
                        : next('=') ? TokenKind.AMPERSAND_EQUALS_TOKEN : TokenKind.AMPERSAND_TOKEN;
                break;
            case '*' : kind = next('=') ? TokenKind.ASTERISK_EQUALS_TOKEN : TokenKind.ASTERISK_TOKEN; break;
            case '(' : kind = TokenKind.OPEN_PAREN_TOKEN; break;
            case ')' : kind = TokenKind.CLOSE_PAREN_TOKEN; break;
            case '-' :
                kind = next('-') ? TokenKind.MINUS_MINUS_TOKEN
                        : next('=') ? TokenKind.MINUS_EQUALS_TOKEN
                        : next('>') ? TokenKind.MINUS_GREATER_THAN_TOKEN : TokenKind.MINUS_TOKEN;
                break;
            case '+' :
                kind = next('+') ? TokenKind.PLUS_PLUS_TOKEN
                        : next('=') ? TokenKind.PLUS_EQUALS_TOKEN : TokenKind.PLUS_TOKEN;
                break;
            case '=' :
                kind = next('=') ? TokenKind.EQUALS_EQUALS_TOKEN
                        : next('>') ? TokenKind.EQUALS_GREATER_THAN_TOKEN : TokenKind.EQUALS_TOKEN;
                break;
            case '{' : kind = TokenKind.OPEN_BRACE_TOKEN; break;
            case '}' : kind = TokenKind.CLOSE_BRACE_TOKEN; break;
            case '[' : kind = TokenKind.OPEN_BRACKET_TOKEN; break;
            case ']' : kind = TokenKind.CLOSE_BRACKET_TOKEN; break;
            case '|' :
                kind = next('|') ? TokenKind.BAR_BAR_TOKEN
                        : next('=') ? TokenKind.BAR_EQUALS_TOKEN : TokenKind.BAR_TOKEN;
                break;
            case ':' : kind = next(':') ? TokenKind.COLON_COLON_TOKEN : TokenKind.COLON_TOKEN; break;
            case ';' : kind = TokenKind.SEMICOLON_TOKEN; break;
            case '<' :
                if (next('<')) {
                    kind = next('=') ? TokenKind.LESS_THAN_LESS_THAN_EQUALS_TOKEN : TokenKind.LESS_THAN_LESS_THAN_TOKEN;
                } else {
                    kind = next('=') ? TokenKind.LESS_THAN_EQUALS_TOKEN : TokenKind.LESS_THAN_TOKEN;
                }
                break;
            case ',' : kind = TokenKind.COMMA_TOKEN; break;
            case '>' :
                if (next('>')) {
                    kind = next('=') ? TokenKind.GREATER_THAN_GREATER_THAN_EQUALS_TOKEN : TokenKind.GREATER_THAN_GREATER_THAN_TOKEN;
                } else {
                    kind = next('=') ? TokenKind.GREATER_THAN_EQUALS_TOKEN : TokenKind.GREATER_THAN_TOKEN;
                }
                break;
            case '.' : kind = TokenKind.DOT_TOKEN; break;
            case '?' : kind = next('?') ? TokenKind.QUESTION_QUESTION_TOKEN : TokenKind.QUESTION_TOKEN; break;
            case '#' : kind = TokenKind.HASH_TOKEN; break;
            case '/' : kind = next('=') ? TokenKind.SLASH_EQUALS_TOKEN : TokenKind.SLASH_TOKEN; break;
            default :
                throw new ExpressionException("Unexpected character [" + ch + "] in expression.");
        }
        return Expression.fromKind(kind);
    }
}
