/*
 * Carries one progress message string, set at construction and returned by getMessage.
 */
package com.selreto.data.discovery;

final class MessageProgressInfo implements DiscretizeProgressInfo {
	private String message;

	public MessageProgressInfo(String message) {
		super();
		this.message = message;
	}

	@Override
	public final String getMessage() {
		return message;
	}
	
}
