/*
 * Immutable expression node that holds two operand expressions, a Condition and a Context2 beside
 * the token kind given to PrimaryNode, and hands itself to the visitor's
 * visitLocalDeclarationStatement.
 */
package com.selreto.inference;

@SuppressWarnings({"ConstantConditions", "ReplaceWithSubstringOnMergedSText"})
final class CompositeExpression extends PrimaryNode {

    final Expression left;

    final Expression right;

    final Condition bound;

    final Context2 context;

    CompositeExpression(TokenKind kind, Expression left, Expression right, Condition bound, Context2 context, Expression operand) {
        super(kind);
        this.left = left;
        this.right = right;
        this.bound = bound;
        this.context = context;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visitLocalDeclarationStatement(this);
    }

}
