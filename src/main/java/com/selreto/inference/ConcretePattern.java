/*
 * A pattern node under PatternRoot that keeps only its token kind and goes to the visitor's
 * general visit overload.
 */
package com.selreto.inference;

final class ConcretePattern extends PatternRoot {

	ConcretePattern(TokenKind binaryToken, PatternRoot left, Expression right) {
		super(binaryToken);
	}

	@Override
	public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
		return visitor.visit(this);
	}
}
