/*
 * Base for visitors over the expression syntax nodes, by double dispatch: visit hands a node to its
 * accept method, which calls back the visit method for that node's kind. Every visit method falls
 * back to visitUnsupportedSyntax, which returns null here; a visitor overrides the methods of the
 * syntax it handles and visitUnsupportedSyntax to refuse the rest. Nodes outside the supported
 * language call visitUnsupportedSyntax directly.
 */
package com.selreto.inference;

abstract class ExpressionVisitor<TResult> {

    public final TResult visit(ExpressionBase2 node) {
        // A null node yields null without dispatch.
        if (node == null) {
            return null;
        }
        return node.accept(this);
    }

    /**
     * The fallback of every visit method.
     */
    protected TResult visitUnsupportedSyntax(ExpressionBase2 node) {
        return null;
    }

    /** Visits a block { ... }. */
    public TResult visitBlock(ScopedExpression node) {
        return visitUnsupportedSyntax(node);
    }

    /** Visits a local declaration statement. */
    public TResult visitLocalDeclarationStatement(CompositeExpression node) {
        return visitUnsupportedSyntax(node);
    }

    /** Visits a variable declaration: type and declarators. */
    public TResult visitVariableDeclaration(Context2 node) {
        return visitUnsupportedSyntax(node);
    }

    /** Visits an expression statement. */
    public TResult visitExpressionStatement(ExpressionWithContext node) {
        return visitUnsupportedSyntax(node);
    }

    /** Visits a return statement. */
    public TResult visitReturn(CallNode node) {
        return visitUnsupportedSyntax(node);
    }

    /** Visits an if statement. */
    public TResult visitIf(ChoiceNode node) {
        return visitUnsupportedSyntax(node);
    }

    /** Visits the else clause of an if statement. */
    public TResult visitElseClause(ReferenceExpression node) {
        return visitUnsupportedSyntax(node);
    }

    /** Visits a for statement. */
    public TResult visitFor(QueryPartition node) {
        return visitUnsupportedSyntax(node);
    }

    /** Visits a while statement. */
    public TResult visitWhile(SelectExpression node) {
        return visitUnsupportedSyntax(node);
    }

    /** Visits a switch statement. */
    public TResult visitSwitch(SubscriptNode node) {
        return visitUnsupportedSyntax(node);
    }

    /** Visits a switch section: labels and statements. */
    public TResult visitStatements(BinaryNode node) {
        return visitUnsupportedSyntax(node);
    }

    /** Visits a case label. */
    public TResult visitCaseLabel(WrapExpression node) {
        return visitUnsupportedSyntax(node);
    }

    /** Visits a break statement. */
    public TResult visitBreak(UnionExpression node) {
        return visitUnsupportedSyntax(node);
    }

    /** Visits a continue statement. */
    public TResult visitContinue(VisitableNode node) {
        return visitUnsupportedSyntax(node);
    }

    /** Visits an assignment: =, += or -=. */
    public TResult visitAssignment(IfExpression node) {
        return visitUnsupportedSyntax(node);
    }

    /** Visits a conditional expression c ? a : b. */
    public TResult visitConditional(MergeExpression node) {
        return visitUnsupportedSyntax(node);
    }

    /** Visits a binary expression. */
    public TResult visitBinary(PairExpression node) {
        return visitUnsupportedSyntax(node);
    }

    /** Visits a prefix unary expression. */
    public TResult visitUnaryPrefix(PairPattern node) {
        return visitUnsupportedSyntax(node);
    }

    /** Visits a postfix unary expression. */
    public TResult visitPostfixUnary(PrefixedPattern node) {
        return visitUnsupportedSyntax(node);
    }

    /** Visits a cast expression. */
    public TResult visitCast(PartitionExpression node) {
        return visitUnsupportedSyntax(node);
    }

    /** Visits a parenthesized expression. */
    public TResult visitGroup(ThreePartPattern node) {
        return visitUnsupportedSyntax(node);
    }

    /** Visits an invocation. */
    public TResult visitInvocation(BoundNodeWrapper node) {
        return visitUnsupportedSyntax(node);
    }

    /** Visits a member access. */
    public TResult visitMemberAccess(InnerNodeExpression node) {
        return visitUnsupportedSyntax(node);
    }

    /** Visits a predefined type such as double. */
    public TResult visitPredefinedMemberAccess(WrappedPattern node) {
        return visitUnsupportedSyntax(node);
    }

    /** Visits an identifier name. */
    public TResult visitIdentifier(Reference node) {
        return visitUnsupportedSyntax(node);
    }

    /** Visits a literal. */
    public TResult visitConstant(UnaryExpression node) {
        return visitUnsupportedSyntax(node);
    }

    /** Visits an increment bound to its target. */
    public TResult visitBoundIncrementNode(BoundIncrementNode node) {
        return visitUnsupportedSyntax(node);
    }

    /** Visits an operator-only leaf. */
    public TResult visitAs(LeafNode2 node) {
        return visitUnsupportedSyntax(node);
    }

}
