/*
 * Pairs a character value with a state, both public and mutable.
 */
package com.selreto.inference;

final class CharState<TChar, TState> {

    public TChar ch;
    public TState state;

    public CharState(TChar ch, TState state) {
        this.ch = ch;
        this.state = state;
    }

}
