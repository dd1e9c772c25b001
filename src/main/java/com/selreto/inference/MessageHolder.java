/*
 * Mutable pair of a distribution and its context list, both null until assigned.
 */
package com.selreto.inference;

import com.selreto.Distribution;
import com.selreto.VariableContext;

import java.util.List;

final class MessageHolder {
	public Distribution distribution = null;
	public List<VariableContext> list = null;
}
