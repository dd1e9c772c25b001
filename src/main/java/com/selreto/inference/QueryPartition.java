/*
 * Holds the parts of one parse-tree node: a context, a value expression, an inner PrimaryNode, and
 * two Condition sequences that getPrimaryItems and getSecondaryItems expose. Each getter builds a
 * new NodeList2 over a new Chain on every call. accept hands the node to the visitor's overload
 * for this type.
 */
package com.selreto.inference;

final class QueryPartition extends PrimaryNode {
    
    final Context2 context;
    private Condition primaryItems;
    final BaseExpression value;
    private Condition secondaryItems;
    final PrimaryNode inner;
    
    QueryPartition(
        TokenKind kind,
        Expression token1,
        Expression token2,
        Context2 context,
        Condition primaryItems,
        Expression token3,
        BaseExpression condition,
        Expression token4,
        Condition secondaryItems,
        Expression token5,
        PrimaryNode inner) {
        
        super(kind);
        
        this.context = context;
        this.primaryItems = primaryItems;
        this.value = condition;
        this.secondaryItems = secondaryItems;
        this.inner = inner;
    }
    
    public final NodeList2<BaseExpression> getPrimaryItems() {

        return new NodeList2<BaseExpression>(new Chain<BaseExpression>(this.primaryItems)); 
    }
    
    public final NodeList2<BaseExpression> getSecondaryItems() {
        
        return new NodeList2<BaseExpression>(new Chain<BaseExpression>(this.secondaryItems)); 
    }
    
    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visitFor(this);
    }    
}
