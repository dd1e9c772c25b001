/*
 * Expression node that carries only a token kind; because accept is final and always throws
 * UnsupportedOperationException, no visitor ever receives it.
 */
package com.selreto.inference;

class UnsupportedPatternSyntax extends ExpressionBase2 {
	UnsupportedPatternSyntax(TokenKind kind) {
		super(kind);
	}

	@Override
	public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
		throw new UnsupportedOperationException("Pattern syntax not supported.");
	}
}
