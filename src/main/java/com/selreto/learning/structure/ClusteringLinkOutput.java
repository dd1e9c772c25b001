package com.selreto.learning.structure;

import com.selreto.Link;

/**
 * Clustering structural learning algorithm link output.
 *
 */
public final class ClusteringLinkOutput implements LinkOutput {
    /**
     * See {@link com.selreto.learning.structure.LinkOutput#getLink()} for overridden documentation.
     */
    @Override
    public Link getLink(){
        return this.link;
    }
    private Link link;


    ClusteringLinkOutput(Link link){
        this.link = link;
    }

}
