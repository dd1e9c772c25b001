/*
 * Holds a progress message fixed at construction and returns it unchanged from getMessage.
 */
package com.selreto.data.discovery;

final class MessageProgressInfo2 implements DiscretizeProgressInfo {

    private String message;

    public MessageProgressInfo2(String message) {
        this.message = message;
    }

    @Override
    public final String getMessage() {
        return message;
    }
}
