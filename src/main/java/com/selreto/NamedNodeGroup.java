/*
 * Named group that indexes its children by their own names in a HashMap built once at
 * construction; getChildren returns that same map.
 */
package com.selreto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class NamedNodeGroup implements Named {

    private String name;
    private Map<String,Named> children;

    public NamedNodeGroup(String name, List<Named> children) {
        this.name = name;
        this.children = new HashMap<String,Named>();
        // Children sharing a name overwrite each other, so the last in list order wins.
        for (Named child:children) {
            this.children.put(child.getName(), child);
        }
    }

    @Override
    public final String getName() {
        return name;
    }

    public final Map<String,Named> getChildren() {
        return children;
    }
}
