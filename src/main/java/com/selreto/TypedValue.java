/*
 * Holds a Class, an Object value and an AbstractExpressionNode descriptor, set once in the
 * constructor and exposed only through getters; nothing checks that the value is an instance of
 * the type.
 */
package com.selreto;

final class TypedValue {

    private Class type;
    private Object value;
    private AbstractExpressionNode descriptor;

    public TypedValue(Class type,
                      Object value,
                      AbstractExpressionNode descriptor) {
        this.type = type;
        this.value = value;
        this.descriptor = descriptor;
    }

    public final Class getType() {
        return type;
    }

    public final Object getValue() {
        return value;
    }

    public final AbstractExpressionNode getDescriptor() {
        return descriptor;
    }
}
