/*
 * Maps a T argument to a NameValuesReader; getConfiguration returns a NameValuesWriter.
 */
package com.selreto;

public interface Distributer<T> {

    NameValuesReader distribute(T args);
    NameValuesWriter getConfiguration();

}
