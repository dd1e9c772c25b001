/*
 * Pattern root wrapping one inner expression; accept routes it to the visitor's
 * predefined-member-access callback.
 */
package com.selreto.inference;

final class WrappedPattern extends PatternRoot {

	final Expression inner;

	WrappedPattern(TokenKind binaryToken, Expression inner) {
		super(binaryToken);
		this.inner = inner;
	}

	@Override
	public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
		return visitor.visitPredefinedMemberAccess(this);
	}
}
