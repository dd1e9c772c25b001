/*
 * Base of the list nodes: a Condition of dimension 1, which Chain reads as a list of items.
 */
package com.selreto.inference;

abstract class ItemSource extends Condition {
    ItemSource() {
        super(1);
    }
}
