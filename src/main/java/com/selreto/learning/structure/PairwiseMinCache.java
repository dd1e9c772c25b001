/*
 * Stores one value per pair of variable-time points taken from independence statements, and
 * reports the smallest stored value across two node groups.
 */
package com.selreto.learning.structure;

import com.selreto.Network;

final class PairwiseMinCache {

    private final PairKeyedMap<Double> values;

    public PairwiseMinCache(Network network) {
        this.values = new PairKeyedMap<>(network.getVariables().size());
    }

    /**
     * The key is built from the indices and times of the statement's X and Y.
     */
    public final void put(IndependenceStatement statement, Double value) {        
        this.values.put(
            statement.getX().getVariable().getIndex(),
            statement.getX().getTime(),
            statement.getY().getVariable().getIndex(),
            statement.getY().getTime(),
            value);
    }


    /**
     * Checks every pairing of a variable from x with a variable from y at the given times and
     * keeps the minimum. It returns null when no pairing has a stored value; stored values 0.3 and
     * 0.1 give 0.1.
     */
    public final Double minValue(NodeGroup2 x, Integer xt, NodeGroup2 y, Integer yt) {

        Double min = null;

        for (int i = 0; i < x.getVariables().size(); i++) {

            for (int j = 0; j < y.getVariables().size(); j++) {

                Double value;
                if ((value = this.values.get(x.getVariables().get(i).getIndex(), xt, y.getVariables().get(j).getIndex(), yt)) != null) {
                    if (!(min == null)) {
                        min = Math.min(min, value);
                    }
                    else {
                        min = value;
                    }
                }
            }
        }

        return min;        
    }
}
