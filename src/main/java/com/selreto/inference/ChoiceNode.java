/*
 * Parse-tree node that holds a first expression, a second PrimaryNode and a ReferenceExpression
 * condition as package-visible final fields. accept passes it to the visitor's ChoiceNode
 * overload, so the evaluation logic lives in the visitors rather than here.
 */
package com.selreto.inference;

final class ChoiceNode extends PrimaryNode {
    
    final BaseExpression first;
    final PrimaryNode second;
    final ReferenceExpression condition;
    
    ChoiceNode(
        TokenKind kind,
        Expression token1,
        Expression token2,
        BaseExpression first,
        Expression token3,
        PrimaryNode second,
        ReferenceExpression condition) {
        
        super(kind);
        
        this.first = first;
        this.second = second;
        this.condition = condition;
    }
    
    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visitIf(this);
    }    
}
