package com.selreto.inference;

final class NodeList2<TNode extends Condition> 
    {


        private final Chain<Condition> list;

        NodeList2(Chain<Condition> list)
        {
            this.list = list;
        }

         final Condition first()
        {
            return list == null ? null : list.first();
        }

        
        public final int size()
        {
            return (list.size()+1) >>1;
        }

        public final TNode get(final int index)
        {
            return (TNode)list.get(index<<1);
        }

        
        public final Chain<Condition>getList()
        {
            return list;
        }

        

        

      

       
    }
