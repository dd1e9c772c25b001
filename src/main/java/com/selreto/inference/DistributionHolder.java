/*
 * Mutable single-field box for a Distribution, null until assigned.
 */
package com.selreto.inference;

import com.selreto.Distribution;

final class DistributionHolder {
	public Distribution distribution;
}
