/*
 * Base for item sources backed by one shared object array.
 */
package com.selreto.inference;

abstract class ArrayExpressionBase extends ItemSource {
    final Object[] items;

    ArrayExpressionBase(Object[] items) {
        this.items = items;
    }
}
