/*
 * Mutable wrapper that holds a single Distribution in one public field.
 */
package com.selreto.learning.structure;

import com.selreto.Distribution;

class DistributionHolder {
    public Distribution distribution;
}
