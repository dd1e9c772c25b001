/*
 * A mutable box holding one public value that callers read and overwrite.
 */
package com.selreto.learning.parameters;

final class Holder<T>
{
    
    public T value;
}
