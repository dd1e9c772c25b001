package com.selreto;

/**
 * A box holding a single value of any type.
 */
final class ValueBox
{    
    public ValueBox(Object value)
    {
        this.value = value;
    }
    
    private Object value;
        
    public final Object getValue()
    {
        return value;
    }
}
