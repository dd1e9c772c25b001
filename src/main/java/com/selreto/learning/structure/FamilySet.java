/*
 * Holds node families as a flat list and as lists of grouped families.
 */
package com.selreto.learning.structure;

import java.util.List;

final class FamilySet {

    public List<NodeContexts> families;
    public List<List<NodeContexts>> familyGroups;    

    public FamilySet() {
        
    }
    
    
}
