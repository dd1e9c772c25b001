/*
 * Pairs a name with a Class; both are set in the constructor and only read afterwards.
 */
package com.selreto.inference;

final class TypeEntry
{
    private String name;
    private Class type;
    
    public TypeEntry(String name,Class type)
    {
        this.name = name;
        this.type = type;
    }
    
    public final String getName() {
        return this.name;
    }
    public final Class getType() {
        return this.type;
    }
    
}
