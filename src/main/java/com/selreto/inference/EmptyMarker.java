/*
 * Single shared marker object exposed through a static instance field.
 */
package com.selreto.inference;

final class EmptyMarker {
    public static EmptyMarker instance = new EmptyMarker();
}
