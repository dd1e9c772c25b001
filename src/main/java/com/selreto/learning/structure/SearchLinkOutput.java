package com.selreto.learning.structure;

import com.selreto.Link;

/**
 * Returns the learned outputs (directed links) from the search algorithms.
 * <p/>
 * The links are the same as those in the network itself, so normally this interface does not need to be used.
 */
public final class SearchLinkOutput implements LinkOutput {
    private Link link;

    /**
     * Gets the directed link that has been learned.
     *
     * @return A directed link between two nodes.
     */
    @Override
    public final Link getLink() {
        return this.link;
    }

    SearchLinkOutput(Link link) {
        this.link = link;
    }
}
