/*
 * A plain holder of index, order, key and count arrays, in int and Integer forms, with no logic.
 */
package com.selreto.learning.parameters;

final class IndexSet
{
    
    public int [] intIndexes;
    public Integer [] integerIndexes;
    public int [] intOrders;
    public Integer [] integerOrders;
    public Integer [] integerKeys;
    public int [] intCounts;
    
}
