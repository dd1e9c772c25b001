/*
 * Expression node holding a first expression and a second base expression; accept routes it to the
 * visitor's unary-prefix callback, so visitors handle it as a prefix form.
 */
package com.selreto.inference;

final class PairPattern extends BaseExpression {
	final Expression first;
	final BaseExpression second;

	PairPattern(TokenKind binaryToken, Expression first, BaseExpression second) {
		super(binaryToken);
		this.first = first;
		this.second = second;
	}

	@Override
	public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
		return visitor.visitUnaryPrefix(this);
	}

}
