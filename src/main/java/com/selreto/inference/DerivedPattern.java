/*
 * A pattern leaf that keeps only its token kind; accept routes it to the visitor's
 * unsupported-syntax callback instead of a dedicated visit.
 */
package com.selreto.inference;

final class DerivedPattern extends PatternLeaf {

	DerivedPattern(TokenKind binaryToken, PatternLeaf left, Expression right, ExpressionBase slash) {
		super(binaryToken);
	}

	@Override
	public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
		return visitor.visitUnsupportedSyntax(this);
	}

}
