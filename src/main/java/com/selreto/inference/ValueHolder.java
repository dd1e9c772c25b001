/*
 * Holds one Object reference, set once in the constructor and only read afterwards.
 */
package com.selreto.inference;

final class ValueHolder
    {
        private Object value;

        public ValueHolder(Object value)
        {
            this.value = value;
        }

        public final Object getValue()
        {
            return value;
        }
    }
