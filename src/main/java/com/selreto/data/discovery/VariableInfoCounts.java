/*
 * Groups the missing and not-missing counts of one variable, both fixed at construction and
 * exposed only through getters.
 */
package com.selreto.data.discovery;

public final class VariableInfoCounts {
	private VariableInfoCount missing;
	private VariableInfoCount notMissing;
	
	VariableInfoCounts(VariableInfoCount missing, VariableInfoCount notMissing) {
		super();
		this.missing = missing;
		this.notMissing = notMissing;
	}

	public final VariableInfoCount getMissing() {
		return missing;
	}

	public final VariableInfoCount getNotMissing() {
		return notMissing;
	}	
}
