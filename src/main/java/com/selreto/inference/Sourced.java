/*
 * Single-accessor interface whose getSource returns an Expression.
 */
package com.selreto.inference;

// provide access to the expression that the object was constructed from

interface Sourced {

    Expression getSource();
}
