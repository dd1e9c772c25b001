/*
 * Pairs a character value with a state, both public and mutable.
 */
package com.selreto.inference;

final class CharState<TChar, TState> {

    public TChar value;
    public TState error;

    public CharState(TChar ch, TState state) {
        this.value = ch;
        this.error = state;
    }

}
