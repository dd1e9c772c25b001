/*
 * Base for visitors over syntax nodes that use double dispatch. visit hands a node its own accept
 * method, which calls back the visit method for that node's type. Every visit method here returns
 * defaultVisit, which returns null. A subclass supplies results by overriding defaultVisit and the
 * non-final visit methods; the final ones, visitToken among them, always route to defaultVisit.
 */
package com.selreto.inference;

abstract class ExpressionVisitor<TResult> {

    public final TResult visit(ExpressionBase2 node) {
        // A null node yields null without dispatch.
        if (node == null)
        {
            return null;
        }
        return node.accept(this);
    }

    /**
     * Every visit method falls back here, so overriding it is the only way to handle node types
     * whose visit method is final.
     */
    protected TResult defaultVisit(ExpressionBase2 node) {
        return null;
    }

    /**
     * Overridable, like every non-final method here; an override replaces the null default for
     * that node type alone.
     */
    public TResult visitAccessor(com.selreto.inference.VisitableNode node) {
        return defaultVisit(node);
    }

    public TResult visitRecord(com.selreto.inference.UnionExpression node) {
        return defaultVisit(node);
    }

    /**
     * Final, so it always returns defaultVisit(node); createEmptyStatement in QueryGroup builds
     * this node type.
     */
    public final TResult visitEmptyStatement(com.selreto.inference.ConstantExpression node) {
        return defaultVisit(node);
    }

    public final TResult visitConditionalAccess(com.selreto.inference.MappingExpression node) {
        return defaultVisit(node);
    }

    public final TResult visitEqualsValueClause(com.selreto.inference.WrapperExpression node) {
        return defaultVisit(node);
    }

    public TResult visitUsingDirective(com.selreto.inference.SelectExpression node) {
        return defaultVisit(node);
    }

    public TResult visitEnumMember(com.selreto.inference.PrefixedPattern node) {
        return defaultVisit(node);
    }

    public final TResult visitAttributeList(com.selreto.inference.VisitableGraphLeaf node) {
        return defaultVisit(node);
    }

    public final TResult visitCatchClause(com.selreto.inference.BoundIncrementNode node) {
        return defaultVisit(node);
    }

    public final TResult visitInterpolation(com.selreto.inference.ConcatExpression node) {
        return defaultVisit(node);
    }

    /**
     * Overridable hook for the ExpressionWithContext nodes that createExpressionStatement
     * produces.
     */
    public TResult visitExpressionStatement(com.selreto.inference.ExpressionWithContext node) {
        return defaultVisit(node);
    }

    public TResult visitAssignment(com.selreto.inference.PartitionExpression node) {
        return defaultVisit(node);
    }

    public final TResult visitLocalFunction(com.selreto.inference.LocalFunction node) {
        return defaultVisit(node);
    }

    /**
     * The PairExpression passed here may carry any of the twenty-one kinds that
     * createBinaryExpression accepts, so an override must tell them apart by kind.
     */
    public TResult visitBinaryExpression(com.selreto.inference.PairExpression node) {
        return defaultVisit(node);
    }

    public final TResult visitTuple(com.selreto.inference.LeafNode node) {
        return defaultVisit(node);
    }

    /**
     * Final and called by Expression.accept, so every token ends in defaultVisit; token handling
     * belongs in a defaultVisit override that checks for Expression.
     */
    public final TResult visitToken(com.selreto.inference.Expression node) {
        return defaultVisit(node);
    }

    public final TResult visitAs(com.selreto.inference.LeafNode2 node) {
        return defaultVisit(node);
    }

    public final TResult visitWhenClause(com.selreto.inference.ConstantExpression2 node) {
        return defaultVisit(node);
    }

    public TResult visitLambda(com.selreto.inference.CompositeExpression node) {
        return defaultVisit(node);
    }

    public TResult visitArrayType(com.selreto.inference.QueryPartition node) {
        return defaultVisit(node);
    }

    public final TResult visitIf(com.selreto.inference.ResultExpression node) {
        return defaultVisit(node);
    }

    /**
     * A UnaryExpression passed here may carry any kind createLiteral accepts, including
     * ARG_LIST_EXPRESSION.
     */
    public TResult visitLiteral(com.selreto.inference.UnaryExpression node) {
        return defaultVisit(node);
    }

    public TResult visitSwitchSection(com.selreto.inference.BinaryNode node) {
        return defaultVisit(node);
    }

    public TResult visitOperand(com.selreto.inference.CallNode node) {
        return defaultVisit(node);
    }

    public TResult visitCaseSwitchLabel(com.selreto.inference.WrapExpression node) {
        return defaultVisit(node);
    }

    public final TResult visitDelegate(com.selreto.inference.ConcretePattern node) {
        return defaultVisit(node);
    }

    public final TResult visitSequence(com.selreto.inference.SequenceExpression node) {
        return defaultVisit(node);
    }

    public final TResult visitGenericName(com.selreto.inference.ValueOperand node) {
        return defaultVisit(node);
    }

    public final TResult visitThisExpression(com.selreto.inference.ThisExpression node) {
        return defaultVisit(node);
    }

    public final TResult visitContext(com.selreto.inference.Context node) {
        return defaultVisit(node);
    }

    /**
     * Overridable; the Reference here is what createIdentifierName builds, and createNameColon
     * nests one inside a Context.
     */
    public TResult visitIdentifierName(com.selreto.inference.Reference node) {
        return defaultVisit(node);
    }

    public final TResult visitIndex(com.selreto.inference.JoinExpression node) {
        return defaultVisit(node);
    }

    public TResult visitPredefinedType(com.selreto.inference.PredefinedType node) {
        return defaultVisit(node);
    }

    /**
     * Final, so element access built by createElementAccess can only be handled through
     * defaultVisit.
     */
    public final TResult visitElementAccess(com.selreto.inference.ParentedNode node) {
        return defaultVisit(node);
    }

    /**
     * Overridable; takes the BoundNodeWrapper from createInvocationExpression, whose argument list
     * has its own final visitArgumentList.
     */
    public TResult visitInvocationExpression(com.selreto.inference.BoundNodeWrapper node) {
        return defaultVisit(node);
    }

    public final TResult visitVariableDeclarator(com.selreto.inference.VariableDeclarator node) {
        return defaultVisit(node);
    }

    public TResult visitLabel(com.selreto.inference.SubscriptNode node) {
        return defaultVisit(node);
    }

    /**
     * Overridable; the ScopedExpression comes from createBlock, built from a Chain's node.
     */
    public TResult visitBlock(com.selreto.inference.ScopedExpression node) {
        return defaultVisit(node);
    }

    public final TResult visitArgument(com.selreto.inference.ReferenceNode node) {
        return defaultVisit(node);
    }

    public TResult visitVariableDeclaration(com.selreto.inference.Context2 node) {
        return defaultVisit(node);
    }

    public final TResult visitQualifiedName(com.selreto.inference.DerivedPattern node) {
        return defaultVisit(node);
    }

    public TResult visitLoop(com.selreto.inference.IfExpression node) {
        return defaultVisit(node);
    }

    /**
     * Overridable; the InnerNodeExpression here is either simple or pointer member access, the two
     * kinds createMemberAccess allows.
     */
    public TResult visitMemberAccess(com.selreto.inference.InnerNodeExpression node) {
        return defaultVisit(node);
    }

    public final TResult visitArgumentList(com.selreto.inference.VariableSource node) {
        return defaultVisit(node);
    }

    public final TResult visitDeclarationExpression(com.selreto.inference.VisitableGraphNode node) {
        return defaultVisit(node);
    }

    public TResult visitCast(com.selreto.inference.ChoiceNode node) {
        return defaultVisit(node);
    }

    public final TResult visitTypeArgumentList(com.selreto.inference.TypeArgumentList node) {
        return defaultVisit(node);
    }

    /**
     * Overridable; PairPattern covers the nine prefix kinds createPrefixUnary accepts.
     */
    public TResult visitPrefixUnary(com.selreto.inference.PairPattern node) {
        return defaultVisit(node);
    }

    public TResult visitSyntax(com.selreto.inference.VisitableSyntax node) {
        return defaultVisit(node);
    }

    public TResult visitElement(com.selreto.inference.VisitableElement node) {
        return defaultVisit(node);
    }

    /**
     * Like the other hooks, returns null unless it or defaultVisit is overridden.
     */
    public TResult visitItem(com.selreto.inference.VisitableItem node) {
        return defaultVisit(node);
    }


}
