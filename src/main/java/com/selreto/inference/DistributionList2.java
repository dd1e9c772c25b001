/*
 * Mutable holder exposing a public list of distributions, which stays null until assigned.
 */
package com.selreto.inference;

import com.selreto.Distribution;

import java.util.List;

final class DistributionList2 {
	public List<Distribution> distributions;
}
