/*
 * Abstract node type that only passes its model up to BaseNode.
 */
package com.selreto;

abstract class AbstractNetworkNode extends BaseNode {

    AbstractNetworkNode(final Model model)
    {
        super(model);
    }

}
