/*
 * A nested symbol table that maps names to Named symbols, with lookups falling back through a
 * parent chain. declare stores a symbol in this scope's map only if find sees no symbol with that
 * name here or in any ancestor. So redeclaring in the same scope and shadowing an outer local both
 * throw. find checks this scope first, then walks the parents recursively, and either throws or
 * returns null when nothing matches.
 */
package com.selreto;

import java.util.HashMap;
import java.util.Map;

final class LocalScope {
    private Map<String, Named> symbols = new HashMap<>();
    private LocalScope  parent;

    /// <summary>
    /// Creates a new instance of a local scope
    /// </summary>
    /// <param name="name">A (non-null) name for this scope</param>
    /// <param name="parent">The parent scope, or null</param>
    public LocalScope(final String name,final LocalScope parent) {

        if (NetworkUtils.isNullOrEmpty(name)) {
            throw new IllegalArgumentException("name cannot be empty");
        }

        this.parent = parent;
    }

    public final void declare(final Named symbol) {
        if(this.find(symbol.getName(), false) != null) {
            throw new ExpressionException(
                    "A local or parameter named [" +
                    symbol.getName() +
                    "] cannot be declared in this scope because that name is used in an enclosing local scope to define a local or parameter.");
        }
        this.symbols.put(symbol.getName(), symbol);
    }

    public final Named find(final String name,final boolean throwIfNotFound) {
        Named symbol;
        if ((symbol = this.symbols.get(name)) != null) {
            return symbol;
        }
        // Try parent
        if (this.parent != null && (symbol = this.parent.find(name, false)) != null) {
            return symbol;
        }
        if (throwIfNotFound) {
            throw new ExpressionException("Symbol [" + name + "] not found.");
        }
        return symbol;
    }
}
