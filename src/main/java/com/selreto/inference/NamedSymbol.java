/*
 * Symbol whose getName returns the name passed to the constructor.
 */
package com.selreto.inference;

final class NamedSymbol implements Symbol
{
    public NamedSymbol(String name, Symbol kind)
    {
        this.name = name;
    }

    private String name;

    @Override
    public final String getName()
    {
        return name;
    }
}
