/*
 * Nested symbol table: each scope maps names to symbols and falls back to its parent chain on
 * lookup. declare rejects a name already visible in this scope or any enclosing one, so shadowing
 * an outer name throws ExpressionException.
 */
package com.selreto.inference;

import com.selreto.ExpressionException;

import java.util.HashMap;
import java.util.Map;

final class Scope
    {

        private Map<String, Symbol> symbols = new HashMap<String, Symbol>();
        private Scope parent;

        public Scope(final String name, final Scope parent)
        {
            // Names for which EvidenceScope.isNullOrEmpty holds are rejected before anything is
            // stored.
            if(EvidenceScope.isNullOrEmpty(name))
            {
                throw new IllegalArgumentException("name cannot be empty");
            }

            this.parent = parent;
        }

        public final void declare(final Symbol symbol)
        {
            Symbol existing;
            if ((existing = this.lookup(symbol.getName(), false)) != null)
            {
                throw new ExpressionException("A local or parameter named [" + symbol.getName() + "] cannot be declared in this scope because that name is used in an enclosing local scope to define a local or parameter.");
            }
            symbols.put(symbol.getName(), symbol);
        }

        /**
         * Searches this scope and then its parents outward; when throwIfNotFound is false, a
         * missing name returns null.
         */
        public final Symbol lookup(final String name, final boolean throwIfNotFound)
        {
            Symbol result;
            if ((result = symbols.get(name)) != null)
            {
                return result;
            }
            // Parents are asked with throwIfNotFound false, so only this call decides whether to
            // throw.
            if (this.parent != null && (result = this.parent.lookup(name, false)) != null)
            {
                return result;
            }
            if (throwIfNotFound)
            {
                throw new ExpressionException("Symbol [" + name + "] not found.");
            }
            return result;
        }

    }
