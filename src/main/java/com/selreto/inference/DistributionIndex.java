/*
 * Indexes the distributions of a clique state by their head variables so that a distribution
 * covering a set of variables can be found quickly. The constructor registers every distribution
 * that has no tail variable, once under the key of each of its variables; find then scans the
 * buckets of the requested keys. Each key combines a node index with a time slice through
 * timeStride, so registration and lookup share one stride.
 */
package com.selreto.inference;

import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.VariableContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

final class DistributionIndex {

    /**
     * Maps a computed key to each registered distribution that has a variable with that key; a
     * distribution sits in one bucket per variable.
     */
    private Map<Integer, HashSet<Distribution>> index = new HashMap<>(10);

    private int timeStride;

    public DistributionIndex(int timeStride, CliqueState state) {
        this.timeStride = timeStride;

        // build index

        {
            int count = state.nodes.size();

            for (int i = 0; i < count; i++) {
                var distribution = state.nodes.get(i).distribution;

                boolean hasTail = false;
                for (VariableContext context : distribution.getSortedVariables()) {
                    if (context.getHeadTail() == HeadTail.TAIL) {
                        hasTail = true;
                        break;
                    }
                }

                // we don't index any distributions with tails

                if (!hasTail) {
                    // Only distributions without a tail are registered, so computeKey never meets
                    // a tail, and never throws, during registration.
                    register(distribution);
                }
            }
        }
    }

    private int computeKey(VariableContext key) {
        if (key.getHeadTail() != HeadTail.HEAD) {
            throw new IllegalStateException("Tail found in lookup");
        }

        int index = key.getVariable().getNode().getIndex();

        int hashKey;

        // When time is null or at most zero, the key is the node index alone. For example, time 2
        // with timeStride 10 and index 3 gives 23, while time 0 gives 3. Keys stay distinct only
        // while node indexes are below timeStride.
        if (key.getTime() != null && key.getTime() > 0) {
            hashKey = key.getTime() * timeStride + index;
        }
        else {
            hashKey = index;
        }
        return hashKey;
    }

    public final Distribution find(List<VariableContext> keys) {
        // have a poke around in the index

        for (int i = 0; i < keys.size(); i++) {
            VariableContext key = keys.get(i);

            final int hashKey = computeKey(key);

            if (index.containsKey(hashKey)) {
                HashSet<Distribution> distributions = index.get(hashKey);

                // With a single key, any distribution in the bucket is returned, and which one
                // depends on HashSet iteration order.
                if (keys.size() == 1) {
                    return distributions.iterator().next();
                }

                // Otherwise the result is the first candidate, taken from the first key bucket
                // that yields one, whose sorted variables contain all keys; the method returns
                // null when no bucket yields one.
                for (Distribution candidate : distributions) {
                    if (candidate.getSortedVariables().containsAll(keys, true)) {
                        return candidate;
                    }
                }
            }
        }

        return null;
    }

    private void register(Distribution distribution) {
        for (int v = 0; v < distribution.getSortedVariables().size(); v++) {
            VariableContext key = distribution.getSortedVariables().get(v);

            final int hashKey = computeKey(key);

            HashSet<Distribution> distributions;

            if (!index.containsKey(hashKey)) {
                distributions = new HashSet<>();

                index.put(hashKey, distributions);
            }
            else {
                distributions = index.get(hashKey);
            }

            distributions.add(distribution);
        }
    }
}
