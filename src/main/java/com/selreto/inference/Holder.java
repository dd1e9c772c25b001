package com.selreto.inference;

final class Holder<T>
// Allows a value type to be passed by reference.
{
    T value;
}
