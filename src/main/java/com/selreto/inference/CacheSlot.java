/*
 * Three choices, YES, NO and DELAYED, with no further data or behavior.
 */
package com.selreto.inference;

enum CacheSlot {
    YES, NO, DELAYED
}
