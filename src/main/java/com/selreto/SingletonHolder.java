/*
 * Exposes a single instance, created at class load, through a public static field.
 */
package com.selreto;

final class SingletonHolder {
    public static SingletonHolder instance = new SingletonHolder();
}
