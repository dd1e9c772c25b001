package com.selreto.inference;

final class InnerNodeExpression extends BaseExpression
{
    final BaseExpression inner;
    final ExpressionBase sourceFs;

    InnerNodeExpression(TokenKind kind, BaseExpression inner, Expression typeLike, ExpressionBase sourceFs) {
        super(kind);
        this.inner = inner;
        this.sourceFs = sourceFs;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
    {
        return visitor.visitMemberAccess(this);
    }
}
