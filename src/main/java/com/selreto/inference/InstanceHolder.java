/*
 * Holds a single shared InstanceHolder in a public static field.
 */
package com.selreto.inference;

final class InstanceHolder {

    public static InstanceHolder instance = new InstanceHolder();
}
