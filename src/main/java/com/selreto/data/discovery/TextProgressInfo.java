/*
 * Carries one text message, set once in the constructor and exposed by getMessage.
 */
package com.selreto.data.discovery;

final class TextProgressInfo implements DiscretizeProgressInfo {

    private String message;

    public TextProgressInfo(String message) {
        this.message = message;
    }

    @Override
    public final String getMessage() {
        return message;
    }
}
