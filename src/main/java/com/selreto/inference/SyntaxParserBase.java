/*
 * Buffers tokens pulled from a Sourced lexer so a parser can look ahead and backtrack. Tokens sit
 * in Holder slots of a growable array. position indexes that array and offset counts tokens
 * already shifted out, so offset + position is the absolute token index. peek and peekAhead read
 * from the lexer only when needed, while consume and the eat methods advance. mark, reset and
 * release bracket speculative parses; while a mark is open, makeRoom keeps the tokens from the
 * outermost mark onward.
 */
package com.selreto.inference;

import com.selreto.ExpressionException;

import java.io.Closeable;

abstract class SyntaxParserBase implements Closeable {
    protected final Sourced tokenSource;
    private final boolean allowTrivia;

    protected SyntaxParserBase(Sourced lexer) {
        this(lexer, false, null);
    }

    private Expression current; // first uneaten token

    private int offset; // offset to adjust position to index into the tokens array
    private int position; // index of the current token within the tokens array (may be == tokens.length)
    private int tokenCount; // # of tokens in the tokens array
    private int markDepth; // current depth of marks (i.e. for rewinding)
    private int resetPoint; // absolute position of the outermost mark

    private Object[] tokens;

    @SuppressWarnings("unused")
    private SyntaxParserBase(Sourced lexer, boolean allowTrivia, EvidenceScope inferenceContext) {
        // every slot holds its own Holder so a token can be stored in place
        this.tokenSource = lexer;
        this.allowTrivia = false;
        this.tokens = new Object[32];
        for(var i = 0; i< this.tokens.length; i++){
            this.tokens[i] = new Holder<Expression>();
        }
    }

    @Override
    public void close() {
        // nothing to do
    }

    // mark and release to speculatively parse
    protected final ResetPoint mark() {
        // Only the outermost mark sets resetPoint, since it is the earliest position any open mark
        // can rewind to.
        int absolutePosition = this.absolutePosition();
        if (this.markDepth == 0) {
            this.resetPoint = absolutePosition;
        }

        this.markDepth++;
        return new ResetPoint(this.markDepth, absolutePosition);
    }

    protected final void reset(CharRef<ResetPoint> resetPoint) {
        var rp = resetPoint.value;
        try {
            // rp.value is treated as an absolute position and turned back into an array index by
            // subtracting the current offset; clearing current makes the next peek reread the
            // token at the restored position.
            this.position = rp.value - this.offset;
            this.current = null;
        } finally {
          resetPoint.value = rp;
        }
    }

    protected final void release(CharRef<ResetPoint> resetPoint) {
        var rp = resetPoint.value;
        try {
            this.markDepth--;
            // When the last open mark is released, resetPoint becomes -1, so makeRoom may shift
            // freely.
            if (this.markDepth == 0) {
                this.resetPoint = -1;
            }
        } finally {
            resetPoint.value = rp;
        }
    }

    protected final Expression peek() {
        // The current token is cached until the position moves; if the position has reached the
        // end of the buffer, one token is read from the lexer first.
        if (current == null) {
            if (this.position >= this.tokenCount) {
                this.readToken();
            }
            current = ((Holder<Expression>) this.tokens[this.position]).value;
        }
        return this.current;
    }

    private void readToken() {
        var lexerToken = this.tokenSource.getSource();
        this.addToken(lexerToken);
    }

    private void addToken(Expression token) {

        if (this.tokenCount >= this.tokens.length) {
            this.makeRoom();
        }
        ((Holder<Expression>) this.tokens[this.tokenCount]).value = token;
        this.tokenCount++;
    }

    private void makeRoom() {
        /*
		     * Shift the tokens down when the position is past half of the array
		     * and no mark still needs the tokens before it; otherwise double the
		     * size of the array.
		 */
        if (((this.position > (this.tokens.length >> 1))) && ((this.resetPoint == -1) || (this.resetPoint > this.offset))) {
            // Example: with 32 full slots, position 20 and no open mark, shiftDelta is 20; the 12
            // tokens from index 20 move to index 0, offset grows by 20 and position becomes 0.
            int shiftDelta = ((this.resetPoint == -1) ? this.position : (this.resetPoint - this.offset));
            int newTokenCount = (this.tokenCount - shiftDelta);
            if (newTokenCount > 0) {
                System.arraycopy(this.tokens, shiftDelta , this.tokens , 0, newTokenCount);
            }
            for(var i = newTokenCount; i < this.tokens.length; i++){
                this.tokens[i] = new Holder<Expression>();
            }

            this.offset += shiftDelta;
            this.tokenCount -= shiftDelta;
            this.position -= shiftDelta;
        } else {
            // Doubling copies the existing Holders and fills the new half with fresh ones, so
            // every slot can be written in place.
            Object[] newTokens = new Object[this.tokens.length << 1];
            System.arraycopy(this.tokens, 0, newTokens, 0, this.tokens.length);
            for(var i=this.tokens.length;i<newTokens.length;i++){
                newTokens[i]=new Holder<Expression>();
            }
            this.tokens = newTokens;
        }
    }

    protected final Expression peekAhead(int n) {
        // Reads from the lexer until the token n places past the current one is buffered;
        // peekAhead(0) returns the same token as peek.
        while ((this.position + n) >= this.tokenCount) {
            this.readToken();
        }
        return ((Holder<Expression>) this.tokens[this.position + n]).value;
    }

    protected final Expression consume() {
        var token = peek();
        this.advancePosition();
        return token;
    }

    private void advancePosition() {
        this.current = null;
        this.position++;
    }

    /**
     * Compares the token's raw kind, mapped through TokenKinds.fromRawKind, with the expected kind
     * and advances only on a match; eatToken does the same with a different error message.
     */
    protected final Expression eatKind(TokenKind kind) {
        var token = peek();
        if (TokenKinds.fromRawKind(token.getDimension()) == kind) {
            this.advancePosition();
            return token;
        }
        throw new ExpressionException("Missing token kind ["+kind+"]");
    }

    protected final Expression eatToken(TokenKind kind) {
        var token = peek();
        if (TokenKinds.fromRawKind(token.getDimension()) == kind) {
            this.advancePosition();
            return token;
        }

        throw new ExpressionException("Missing token ["+kind+"]");
    }

    protected final Expression eatContextual(TokenKind contextualKind) {
        // Checks getKind before consuming, then eatContextualToken confirms that the raw kind
        // agrees with getKind.
        if (peek().getKind() != contextualKind) {
            throw new ExpressionException("Missing contextual token kind ["+contextualKind+"]");
        }
        return this.eatContextualToken(this.consume());
    }

    protected static Expression eatContextualToken(Expression token) {
        if (TokenKinds.fromRawKind(token.getDimension()) != token.getKind()) {
            throw new ExpressionException("Token kind ["+TokenKinds.fromRawKind(token.getDimension())+"] does not eat contextual kind ["+token.getKind()+"]");
        }
        return token;
    }

    protected final boolean trackFurthest(FurthestMark furthest) {
        int absolutePosition = absolutePosition();
        // Returns true only when the parse has gone further than any position recorded before;
        // FurthestMark starts at -1, so the first call at position 0 or later always records.
        if (absolutePosition > furthest.position) {
            furthest.position = absolutePosition;
            return true;
        }
        return false;
    }

    private int absolutePosition() {
        return this.offset + this.position;
    }

    static final class FurthestMark {
        public int position = -1;

        public FurthestMark(int value) {
        }
    }
}
