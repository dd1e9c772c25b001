/*
 * View over a Chain in which size and get count every second item: a chain of 5 items gives size
 * 3, and get(1) reads item 2.
 */
package com.selreto.inference;

final class NodeList2<TNode extends Condition> 
    {


        private final Chain<?> list;

        NodeList2(Chain<?> list)
        {
            this.list = list;
        }

         /**
          * Null when no chain is held.
          */
         final Condition first()
        {
            return list == null ? null : list.getNode();
        }

        
        public final int size()
        {
            return (list.getCount()+1) >>1;
        }

        public final TNode get(final int index)
        {
            return (TNode)list.getItem(index<<1);
        }

        
        public final Chain<?>getList()
        {
            return list;
        }

        

        

      

       
    }
