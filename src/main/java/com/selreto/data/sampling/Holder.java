package com.selreto.data.sampling;

// i.e. use as an out argument
final class Holder<T1>
{
    public T1 value;
}
