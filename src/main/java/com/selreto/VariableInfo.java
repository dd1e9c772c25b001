/*
 * Mutable bag of package-visible fields describing a variable, with no behaviour of its own.
 */
package com.selreto;

final class VariableInfo {

    Model left;
    Model right;
    String text;
    Domain domain;

    boolean enabled;
    String name;
    char symbol;
    int count;
    long size;
    double weight;
    boolean active;

}
