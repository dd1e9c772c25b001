/*
 * Adds Condition nodes to a NodeArray and builds them into a NodeList2 that wraps a Chain. A null
 * array marks the builder as empty, and build then gives a NodeList2 over null.
 */
package com.selreto.inference;

final class NodeBuilder<TNode extends Condition> 
    {
        


        private final NodeArray list;

        NodeBuilder(NodeArray list)
        {
            this.list = list;
        }

        public final boolean isEmpty()
        {
            return list == null;
        }

        /**
         * Returns this so that adds can be chained.
         */
        public final NodeBuilder<TNode> add(TNode node)
        {
            this.list.add(node);
            return this;
        }

        /**
         * Accepts any Condition, not only TNode.
         */
        public final void addNode(Condition node)
        {
            this.list.add(node);
        }

        public final NodeList2<TNode> build()
        {
            if (this.list == null)
            {
                return new NodeList2<TNode>(null);
            }
            else
            {
                return new NodeList2<TNode>(new Chain<Condition>(list.build()));
            }
        }

        final NodeArray getList()
        {
            return list;
        }
        
        public final NodeList2<TNode> finish()
        {
            return build();
        }

    }
