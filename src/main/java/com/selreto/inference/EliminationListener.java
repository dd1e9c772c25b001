/*
 * Listener notified with an iteration state and weight callback on query, and with an integer
 * index.
 */
package com.selreto.inference;

interface EliminationListener {
    
    void onQuery(IterationState state, boolean always, Callback<Integer> fireWeight);
    
    void onIndex(int index);
}
