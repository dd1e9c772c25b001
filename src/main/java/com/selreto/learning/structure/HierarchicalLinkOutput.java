/*
 * Exposes one network link, built only by the hierarchical learner, as a LinkOutput result.
 */
package com.selreto.learning.structure;

import com.selreto.Link;

public final class HierarchicalLinkOutput implements LinkOutput {

    private Link link;

    HierarchicalLinkOutput(Link link) {
        this.link = link;
    }

    public final Link getLink() {
        return link;
    }

    
}
