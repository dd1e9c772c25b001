/*
 * Listener notified with an iteration state and a mark-delayed callback on query, and with an integer
 * index.
 */
package com.selreto.inference;

interface EliminationListener {
    
    void onQuery(IterationState state, boolean notDelayed, Callback<Integer> markDelayed);
    
    void onIndex(int index);
}
