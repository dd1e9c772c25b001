/*
 * Growable array of VariableContext references whose contexts and size fields callers read
 * directly; only slots below size hold added items, and a full array doubles, from 2 to 4 to 8.
 */
package com.selreto;

final class VariableContextArrayList {
    public VariableContext[] contexts;
    public int size;

    public VariableContextArrayList(int i) {
        contexts = new VariableContext[2];
    }

    public final void add(VariableContext variableContext) {
        if (size == contexts.length) {
            VariableContext[] variableContexts = new VariableContext[(size == 0) ? 4 : (size << 1)];
            for (int i = 0; i < size; ++i) {
                variableContexts[i] = contexts[i];
            }
            contexts = variableContexts;
        }

        contexts[size++] = variableContext;
    }
}
