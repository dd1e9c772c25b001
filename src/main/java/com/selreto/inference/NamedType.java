/*
 * Symbol that pairs a name with a Java Class, such as the FunctionExpressionContext entry added to
 * the interpreter's type list.
 */
package com.selreto.inference;

final class NamedType implements Symbol {
    
    private String name;
    private Class type;
    
    public NamedType(String name, Class type) {
        
        this.name = name;
        this.type = type;
    }
    
    @Override
    public final String getName() {
        return this.name;
    }
    
    public final Class getType() {
        return this.type;
    }
    
}
