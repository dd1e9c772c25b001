package com.selreto.inference;

import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.VariableContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

final class DistributionIndex {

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

        if (key.getTime() != null && key.getTime() > 0) {
            hashKey = key.getTime() * timeStride + index;
        }
        else {
            hashKey = index;
        }
        return hashKey;
    }

    public final Distribution find(List<VariableContext> keys) {
        Distribution sideUtilities;

        // have a poke around in the index

        for (int i = 0; i < keys.size(); i++) {
            VariableContext key = keys.get(i);

            final int hashKey = computeKey(key);

            if (index.containsKey(hashKey)) {
                HashSet<Distribution> si = index.get(hashKey);

                if (keys.size() == 1) {
                    return si.iterator().next();
                }

                for (Distribution curSi : si) {
                    sideUtilities = curSi;

                    if (sideUtilities.getSortedVariables().containsAll(keys, true)) {
                        return sideUtilities;
                    }
                }
            }
        }

        return null;
    }

    private void register(Distribution sideUtility) {
        for (int v = 0; v < sideUtility.getSortedVariables().size(); v++) {
            VariableContext key = sideUtility.getSortedVariables().get(v);

            final int hashKey = computeKey(key);

            HashSet<Distribution> si;

            if (!index.containsKey(hashKey)) {
                si = new HashSet<>();

                index.put(hashKey, si);
            }
            else {
                si = index.get(hashKey);
            }

            si.add(sideUtility);
        }
    }
}
