/*
 * Common type for named entries such as NamedType and NamedGroup.
 */
package com.selreto.inference;

// a name
// can be nested

interface Symbol {
    
    public String getName();
    
}
