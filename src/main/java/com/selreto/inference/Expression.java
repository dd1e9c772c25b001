/*
 * Represents a lexical token whose kind is read back from getDimension through
 * TokenKinds.fromRawKind. Tokens of fixed-text kinds, from TILDE_TOKEN to END_OF_FILE_TOKEN, are
 * created once in a static cache and shared through fromKind. Tokens that carry their own text or
 * value come from the create methods as subclasses. Plain tokens take their text from
 * their TokenKind, and getValue and toString build on it.
 */
package com.selreto.inference;

class Expression extends ExpressionBase2 {

    private static TokenKind firstKind = TokenKind.TILDE_TOKEN;
    private static TokenKind lastKind = TokenKind.END_OF_FILE_TOKEN;
    /**
     * Sized by END_OF_FILE_TOKEN's value so every cached kind indexes it directly; slots below
     * TILDE_TOKEN's value stay null.
     */
    private static final Expression[] cache = new Expression[lastKind.getValue() + 1];

    static {
            int f = firstKind.getValue();
            int l = lastKind.getValue();
            for (var tk: TokenKind.getAll()) {
                int ic = tk.getValue();
                if (ic >= f && ic <= l) {
                    cache[ic] = new Expression(tk);
                }
            }
    }

    public Expression(TokenKind kind) {
        super(kind);
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visitUnsupportedSyntax(this);
    }

    public String getText() {
        return TokenKinds.fromRawKind(this.getDimension()).getText();
    }

    public Object getValue() {
        // TRUE_KEYWORD and FALSE_KEYWORD become Boolean objects and NULL_KEYWORD becomes null;
        // every other kind yields its text.
        switch (TokenKinds.fromRawKind(getDimension())) {
            case TRUE_KEYWORD:
                return Boolean.TRUE;
            case FALSE_KEYWORD:

                return Boolean.FALSE;
            case NULL_KEYWORD:
                return null;
            default:
                return this.getText();
        }
    }

    public String getValueText() {
        return getText();
    }

    public TokenKind getKind() {
        return TokenKinds.fromRawKind(getDimension());
    }

    public static int getFullWidth() {
        throw new UnsupportedOperationException();
    }

    public static int getWidth() {
        throw new UnsupportedOperationException();
    }

    static Expression fromKind(TokenKind kind) {
        // Kinds above END_OF_FILE_TOKEN are never cached. Those below END_OF_LINE_TRIVIA, and the
        // listed keyword and interpolation kinds, raise UnsupportedOperationException; all others
        // raise IllegalArgumentException.
        if (kind.getValue() > lastKind.getValue()) {
            int value = kind.getValue();
            // token kinds outside the cached range are recognised but not supported
            if (value >= TokenKind.TILDE_TOKEN.getValue() && value < TokenKind.END_OF_LINE_TRIVIA.getValue()) {
                throw new UnsupportedOperationException();
            }
            switch (kind) {
                case LOAD_KEYWORD:
                case NULLABLE_KEYWORD:
                case ENABLE_KEYWORD:
                case INTERPOLATED_STRING_TOKEN:
                case INTERPOLATED_STRING_START_TOKEN:
                case INTERPOLATED_VERBATIM_STRING_START_TOKEN:
                case INTERPOLATED_STRING_TEXT_TOKEN:
                case INTERPOLATED_STRING_END_TOKEN:
                case UNDERSCORE_TOKEN:
                    throw new UnsupportedOperationException();
                default:
                    throw new IllegalArgumentException("Error, found syntax token kind [" + kind + "]");
            }
        }
        // A kind whose value lies below TILDE_TOKEN's returns null here, since the static block
        // left its slot empty.
        return cache[kind.getValue()];
    }

    static <T> Expression createWithValue(TokenKind kind, String text, T value) {
        return new ValueToken<T>(kind, text, value);
    }

    static Expression createIdentifier(String text) {
        return new IdentifierToken(text);
    }

    static Expression createWithText(TokenKind kind, String text, String valueText) {
        // an identifier whose value text equals its text becomes a plain identifier token

        if (kind == TokenKind.IDENTIFIER_TOKEN &&
                (valueText == null ? text == null : valueText.equals(text))) {
            // Example: text "x" with value text "x" returns here, while "x" with "y" falls through
            // to QualifiedToken; two nulls also count as equal.
            return createIdentifier(text);
        }
        return new QualifiedToken(kind, text, valueText);
    }


    @Override
    public String toString() {
        return this.getText();
    }
}
