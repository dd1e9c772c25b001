/*
 * Concrete item source over the given object array, stored without copying.
 */
package com.selreto.inference;

final class ObjectArrayHolder extends ArrayExpressionBase {
    ObjectArrayHolder(Object[] array) {
        super(array);
    }
}
