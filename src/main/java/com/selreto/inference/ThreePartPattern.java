/*
 * Expression node holding three parts, the middle one a base expression; accept routes it to the
 * visitor's group callback, so visitors handle all three parts together as a group.
 */
package com.selreto.inference;

final class ThreePartPattern extends BaseExpression {
	final Expression first;
	final BaseExpression second;
	final Expression third;

	ThreePartPattern(TokenKind binaryToken, Expression first, BaseExpression second, Expression third) {
		super(binaryToken);
		this.first = first;
		this.second = second;
		this.third = third;
	}

	@Override
	public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
		return visitor.visitGroup(this);
	}

}
