/*
 * Expression node pairing a base pattern with a suffix expression; accept routes it to the
 * visitor's postfix-unary callback, so visitors handle it as a postfix form.
 */
package com.selreto.inference;

final class PrefixedPattern extends BaseExpression {

	final BaseExpression pattern;
	final Expression suffix;

	PrefixedPattern(TokenKind binaryToken, BaseExpression pattern, Expression suffix) {
		super(binaryToken);
		this.pattern = pattern;
		this.suffix = suffix;
	}

	@Override
	public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
		return visitor.visitPostfixUnary(this);
	}

}
