/*
 * Abstract base for conditions with a fixed dimension set at construction; isScalar is true
 * exactly when that dimension is 1.
 */
package com.selreto.inference;

abstract class Condition
{
    private final int dimension;
    
    protected Condition(int dimension)
    {
        this.dimension = dimension;        
    }
    
    public final int getDimension()
    {
        return dimension;
    }
    
    public final boolean isScalar()
    {
        return dimension == 1;
    }    
}
