/*
 * An expression node that stores only its operator and accepts a visitor by calling its
 * visitContinue method.
 */
package com.selreto.inference;

final class VisitableNode extends PrimaryNode {

    VisitableNode(TokenKind operator, Expression left, Expression right) {
        super(operator);

    }

    // Visitor pattern
    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) { return visitor.visitContinue(this); }

}
