/*
 * Maps each variable-and-time key to a weakly held distribution containing that variable, so a
 * single-variable query can reuse an existing distribution. store registers a distribution under
 * the key of each head variable that comes before its first tail variable. When a live entry
 * already exists it keeps whichever distribution has fewer variables. lookup answers only
 * one-variable queries. Because references are weak, a collected distribution reads as absent and
 * is replaced on the next store.
 */
package com.selreto.inference;

import com.selreto.Distribution;
import com.selreto.Network;
import com.selreto.VariableContext;
import com.selreto.VariableContextCollection;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

final class DistributionCache {

    private int variableCount;
    private Map<Integer, WeakReference<Distribution>> cache;

    public DistributionCache(final Network network) {
        variableCount = network.getVariables().size();
        cache = new HashMap<Integer, WeakReference<Distribution>>(network.getVariables().size());
    }

    public final void store(final Distribution distribution) {

        if (distribution == null) {
            throw new NullPointerException("distribution");
        }

        VariableContextCollection variables = distribution.getSortedVariables();

        final int n = variables.size();
        for (int i=0; i<n; i++) {
            VariableContext vc = variables.get(i);
            if (vc.isTail()) {
                return;     // Stop at the first tail variable.
            }

            // The key is derived from the variable, its time and the variable count captured when
            // the cache was built.
            final int key  = EvidenceScope.timeIndex(vc.getVariable(), vc.getTime(), variableCount);
            WeakReference<Distribution> wRef = cache.get(key);
            if (wRef != null) {

                Distribution cachedDistribution = wRef.get();
                // A collected referent is replaced outright.
                if (cachedDistribution == null) {
                    cache.put(key, new WeakReference(distribution));
                } else {
                    if (distribution.getSortedVariables().size() < cachedDistribution.getSortedVariables().size())         // Prefer the distribution with fewer variables.
                    {
                        cache.put(key, new WeakReference(distribution));
                    }
                }
            } else {
                cache.put(key, new WeakReference(distribution));
            }
        }
    }

    public final Distribution lookup(VariableContextCollection variables) {

        // Queries over zero or several variables always miss.
        if (variables.size() != 1) {
            return null;
        }

        final int key  = EvidenceScope.timeIndex(variables.get(0).getVariable(), variables.get(0).getTime(), variableCount);

        WeakReference<Distribution> wRef = cache.get(key);

        if (wRef != null) {
            // This can still be null if the distribution has been collected.
            return wRef.get();
        }
        return null;
    }

    public final void clear() {
        cache.clear();
    }
}
