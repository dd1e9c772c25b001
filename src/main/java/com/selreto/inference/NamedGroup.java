/*
 * Named symbol whose child symbols are indexed by name, so a nested lookup goes from the group to
 * a child in one map access. When children share a name, only the last one in the list is kept,
 * because later puts overwrite earlier ones.
 */
package com.selreto.inference;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class NamedGroup implements Symbol {
    
    private String name;
    private Map<String, Symbol> children;
    
    public NamedGroup(String name, List<Symbol> children) {
        
        this.name = name;
        
        this.children = new HashMap<String, Symbol>();
        for (Symbol child : children) {
            
            this.children.put(child.getName(), child);
        }
    }
    
    @Override
    public final String getName() {
        return this.name;
    }
    
    public final Map<String, Symbol> getChildren() {
        return this.children;
    }
    
}
