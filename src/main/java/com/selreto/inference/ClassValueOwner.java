/*
 * Holder that pairs a Class, a value and the owning ExpressionBase. The three fields are set only
 * in the constructor and are only read after that, through their getters.
 */
package com.selreto.inference;

final class ClassValueOwner
{
    private Class type;

    public final Class getType()
    {
        return type;
    }

    private Object value;

    public final Object getValue()
    {
        return value;
    }

    private ExpressionBase owner;

    public final ExpressionBase getOwner()
    {
        return owner;
    }

    public ClassValueOwner(Class type, Object value, ExpressionBase owner)
    {
        this.type = type;
        this.value = value;
        this.owner = owner;
    }
}
