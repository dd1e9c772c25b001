/*
 * Single marker object, shared through a static instance field.
 */
package com.selreto.inference;

final class DefaultMarker {
    public static DefaultMarker instance = new DefaultMarker();
}
