package com.selreto.inference;

/**
 * Mutable field holder with no behaviour. Each field starts at Java's default value.
 */
final class ParameterBag
{
    TokenKind from;
    TokenKind to;
    String name;
    TypeKind type;
    boolean flag;
    String label;
    char symbol;
    int size;
    long timestamp;
    double weight;
    boolean enabled;
}
