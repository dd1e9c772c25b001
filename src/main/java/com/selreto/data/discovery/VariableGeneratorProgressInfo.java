/*
 * Carries one progress update: an outer phase message plus an inner message, which is empty unless
 * a discretizer supplies detail.
 */
package com.selreto.data.discovery;

public final class VariableGeneratorProgressInfo {
	private String message;
	private String innerMessage;
	
	VariableGeneratorProgressInfo(String message, String innerMessage) {
		super();
		this.message = message;
		this.innerMessage = innerMessage;
	}

	public final String getMessage() {
		return message;
	}

	public final String getInnerMessage() {
		return innerMessage;
	}
}
