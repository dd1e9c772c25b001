package com.selreto.learning.structure;

import com.selreto.Link;

/**
 * Chow-Liu link output.
 */
public final class ChowLiuLinkOutput implements LinkOutput {
    /**
     * Returns the link discovered during learning.
     * <p>
     * See {@link com.selreto.learning.structure.LinkOutput#getLink()} for overridden documentation.
     */
    @Override
    public Link getLink(){
        return this.link;
    }
    private Link link;


    ChowLiuLinkOutput(Link link){
        this.link = link;
    }

}
