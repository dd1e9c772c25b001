/*
 * Expression node that holds an inner expression and a member-name expression. Its accept method
 * routes it to visitMemberAccess, so visitors treat it as a member access.
 */
package com.selreto.inference;

final class InnerNodeExpression extends BaseExpression
{
    final BaseExpression inner;
    final ExpressionBase memberName;

    InnerNodeExpression(TokenKind kind, BaseExpression inner, Expression typeLike, ExpressionBase memberName) {
        super(kind);
        this.inner = inner;
        this.memberName = memberName;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
    {
        return visitor.visitMemberAccess(this);
    }
}
