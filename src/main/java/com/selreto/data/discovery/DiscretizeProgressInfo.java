/*
 * Progress update that carries a single text message.
 */
package com.selreto.data.discovery;

public interface DiscretizeProgressInfo {
    String getMessage();
}
