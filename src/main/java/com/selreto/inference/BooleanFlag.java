/*
 * Mutable boolean box, initially false, that callers can share and set.
 */
package com.selreto.inference;

final class BooleanFlag
    {
        public boolean flag = false;
    }
