package com.selreto.learning.structure;

import com.selreto.Link;

/**
 * Provides output results from a Structure Learning Algorithm.
 */
public interface LinkOutput {
    /**
     * Gets the link
     * @return
     */
    Link getLink();

}
