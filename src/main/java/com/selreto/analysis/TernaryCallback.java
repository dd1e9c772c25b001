package com.selreto.analysis;

interface TernaryCallback<T1, T2, T3> {
}
