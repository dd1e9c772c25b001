package com.selreto;

public interface DistributionExpression extends Expression {
    /**
     * Gets the node that owns this expression.
     */
    Node getOwner();
}
